/*
 * Callbacks for ad loading results, screen presentation and dismissal, leaving the app, and
 * full-screen ad completion.
 */
package com.altara.ads;

import com.altara.ads.AdRequest.ErrorCode;

public interface AdListener {
  public void onReceiveAd(Ad ad);
  public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode);
  public void onPresentScreen(Ad ad);
  public void onDismissScreen(Ad ad);
  public void onLeaveApplication(Ad ad);
  public void onFullScreenAdFinished();
}
