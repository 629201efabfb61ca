// Stand-in for the activity of AppsFlyer's attribution SDK for Unity: a Unity player activity and
// nothing more.
package com.appsflyer;

import com.unity3d.player.UnityPlayerActivity;

public class AppsFlyerOverrideActivity extends UnityPlayerActivity
{
}
