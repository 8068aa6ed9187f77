/*
 * Passes a stream-info task's outcome to the player activity for the stored item: a result opens
 * the track info dialog, and an error may record the failing url on the activity.
 */
package com.ixlerel.dev5820.app682543;

final class Shoutcast7StatusEvaluator implements StreamInfoTask.Callback
{
  final Audioplayer_1587390563_83839e2a79 activity;
  final AudioItem item;

  Shoutcast7StatusEvaluator(Audioplayer_1587390563_83839e2a79 audioplayerActivity, AudioItem audioItem)
  {
    super();
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void onResult(PlaybackResult result)
  {
    // The item comes from the constructor, not from the result.
    activity.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String url, int httpResponse)
  {
    // Only codes -3 and -1 keep the url in lastBad7Html; other errors are ignored here.
    if(httpResponse == -3 || httpResponse == -1)
      activity.lastBad7Html = url;
  }
}
