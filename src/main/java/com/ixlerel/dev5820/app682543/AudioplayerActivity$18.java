package com.ixlerel.dev5820.app682543;

final class AudioplayerActivity$18 implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
  {
    super();
    
    activity = audioplayerActivity;
    item = audioitem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    AudioplayerActivity.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    AudioplayerActivity.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  } 
}
