package com.ixlerel.dev5820.app682543;

/**
 * Callback bound to one activity and the item captured when it was created.
 */
final class Shoutcast7StatusEvaluator implements StreamInfoTask.Callback
{
  final Audioplayer_1587390563_83839e2a79 activity;
  final AudioItem item;

  Shoutcast7StatusEvaluator(Audioplayer_1587390563_83839e2a79 audioplayerActivity, AudioItem audioitem)
  {
    super();
    activity = audioplayerActivity;
    item = audioitem;
  }

  @Override
  public final void onResult(PlaybackResult result)
  {
    activity.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String html, int httpresponse)
  {
    // Only codes -3 and -1 keep the html in lastBad7Html; other errors are ignored here.
    if(httpresponse == -3 || httpresponse == -1)
      activity.lastBad7Html = html;
  }
}
