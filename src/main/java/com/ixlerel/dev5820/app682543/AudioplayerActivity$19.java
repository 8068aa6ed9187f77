package com.ixlerel.dev5820.app682543;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

  final AudioplayerActivity activity;

  AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
  {
    super();
    activity = audioplayerActivity;
  }

  @Override
  public final void run()
  {

    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
