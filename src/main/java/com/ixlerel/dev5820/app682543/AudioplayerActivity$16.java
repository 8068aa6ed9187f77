package com.ixlerel.dev5820.app682543;

/**
 * Callback bound to one activity and the item captured when it was created.
 */
final class AudioplayerActivity$16 implements StreamInfoTask.Callback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
  {
    super();
    activity = audioplayerActivity;
    item = audioitem;
  }

  @Override
  public final void onResult(PlaybackResult result)
  {
    AudioplayerActivity.access$3300(activity, item, result);
  }

  @Override
  public final void onError(String html, int httpresponse)
  {
    // Only codes -3 and -1 keep the html in lastBad7Html; other errors are ignored here.
    if(httpresponse == -3 || httpresponse == -1)
      activity.lastBad7Html = html;
  }
}
