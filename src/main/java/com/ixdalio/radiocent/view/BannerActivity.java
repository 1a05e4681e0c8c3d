/*
 * Shows the SDK's current banner ad and closes itself when there is none or when the ad ends.
 * onCreate loads the image, wires the click and skip handlers and starts the ad with play().
 * onResume registers one shared listener for the SDK's ad events and onPause removes it, so the
 * countdown and skip state update only while the screen is in front. A tick refreshes the
 * remaining-time and skip-countdown text, the show-skip event swaps the countdown for the skip
 * button, and a stopped or completed event closes the screen. Shows and clicks are reported to
 * YandexMetrica.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yandex.metrica.YandexMetrica;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.ad.AdInfo;

public class BannerActivity extends Activity {
    private ImageView banner;
    private TextView adsSkip;
    private View adsSkipBlock;
    private ImageButton adsSkipBtn;
    private TextView adsTimeRemaining;

    /**
     * EXACTLY_STRETCHED scales the image to fill the view's bounds, stretching it if needed.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
        // With no ad, or an ad that is not a banner, the screen closes at once and none of the
        // views below are set up.
        if (adInfo == null || !adInfo.type.equals(DigitalBoxSdk.AdType.ADTYPE_BANNER)) {
            finish();
        } else {
            banner = (ImageView) findViewById(R.id.banner);
            ImageLoader.getInstance().displayImage(adInfo.banner, banner, options);
            banner.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The ad is read from the tag set further down in onCreate rather than
                        // captured, so a click with no AdInfo tag does nothing.
                        Object tag = view.getTag();
                        if (tag instanceof AdInfo) {
                            AdInfo adInfo = (AdInfo) tag;
                            // The click is registered with the SDK before the link opens in
                            // whatever app handles ACTION_VIEW.
                            adInfo.registerClick();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.link));
                            startActivity(i);
                            // The event parameters are a one-key JSON object holding the ad link.
                            String yaParams = "{\"Click ads\":\"" + adInfo.link + "\"}";
                            YandexMetrica.reportEvent("DBox", yaParams);
                        }
                    }
                });

            adsSkip = (TextView) findViewById(R.id.skip);
            adsSkipBlock = findViewById(R.id.skipBlock);
            adsSkipBtn = (ImageButton) findViewById(R.id.skipBtn);
            adsSkipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The ad is fetched again at click time. With none left the screen closes;
                        // otherwise only the skip is registered, and this handler does not finish
                        // the screen.
                        AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
                        if (adInfo == null) {
                            finish();
                        } else {
                            adInfo.registerSkip();
                        }
                    }
                });

            adsTimeRemaining = (TextView) findViewById(R.id.timeRemaining);

            banner.setTag(adInfo);

            // A skippable ad shows the countdown block with empty text and the button hidden. The
            // tick event fills in the text, and the show-skip event reveals the button.
            if (adInfo.isSkippable) {
                adsSkipBtn.setVisibility(View.GONE);
                adsSkip.setText("");
                adsSkipBlock.setVisibility(View.VISIBLE);

            } else {
                adsSkipBlock.setVisibility(View.GONE);
            }

            // Playback starts only once every view the event listener writes to is in place.
            DigitalBoxSdk.getInstance().play();
            String yaParams = "{\"Show ads\":\"" + adInfo.link + "\"}";
            YandexMetrica.reportEvent("DBox", yaParams);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tick listener is removed by event name and then the listener as a whole; onResume
        // adds both back.
        DigitalBoxSdk.getInstance().unregisterListener("ru.telvetro.sdk.event.ad.tick", eventListener);
        DigitalBoxSdk.getInstance().unregisterListener(eventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DigitalBoxSdk digitalBoxSdk = DigitalBoxSdk.getInstance();
        digitalBoxSdk.registerListener("ru.telvetro.sdk.event.ad.loaded", eventListener);
        digitalBoxSdk.registerListener("ru.telvetro.sdk.event.ad.completed", eventListener);
        digitalBoxSdk.registerListener("ru.telvetro.sdk.event.ad.stopped", eventListener);
        digitalBoxSdk.registerListener("ru.telvetro.sdk.event.ad.show.skip", eventListener);
        digitalBoxSdk.registerListener("ru.telvetro.sdk.event.ad.tick", eventListener);

        AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
        // The screen closes if, on returning to it, the ad is gone or has no time left.
        if (adInfo == null || adInfo.timeRemaining <= 0) {
            finish();
        }
    }

    /**
     * One listener serves all five registered events, and each event re-reads the current ad from
     * the SDK.
     */
    private DigitalBoxSdk.EventListener eventListener = new DigitalBoxSdk.EventListener() {
            @Override public void onEventTriggered(String sdkEvent) {
                AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
                switch (sdkEvent) {
                case "ru.telvetro.sdk.event.ad.tick":
                    if (adInfo != null) {
                        // getString formats timeRemaining into the ads_time_remaining text. The
                        // skip countdown is updated only for skippable ads.
                        adsTimeRemaining.setText(getString(R.string.ads_time_remaining, adInfo.timeRemaining));
                        if (adInfo.isSkippable) {
                            adsSkip.setText(getString(R.string.ads_time_before_skip, adInfo.timeBeforeSkip));
                        }
                    }
                    break;
                case "ru.telvetro.sdk.event.ad.stopped":
                // Stopped falls through to completed, so both close the screen.
                case "ru.telvetro.sdk.event.ad.completed":
                    finish();
                    break;
                case "ru.telvetro.sdk.event.ad.show.skip":
                    adsSkip.setVisibility(View.GONE);
                    adsSkipBtn.setVisibility(View.VISIBLE);
                    break;
                }
            }
        };

}
