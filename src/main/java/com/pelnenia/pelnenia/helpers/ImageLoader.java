/*
 * Loads images into ImageViews with Picasso and retries on failure. Icon loads rewrite the URL's
 * height parameter to suit screen density, cancel any earlier request on the same view, tint an
 * optional backdrop on success, and on error retry first over https and then up to three more
 * times. Logo loads walk a post's large, medium, small and base image URLs, fetching bitmaps off
 * the UI thread through UiHandler and moving to the next size when a bitmap is too big; the URL
 * that works is stored on the post and reused.
 */
package com.pelnenia.pelnenia.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.quavonix.helpers.UiHandler;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

public class ImageLoader {

    public static void loadIcon(String urlString, Boolean forceCenter, ImageView iconView, Context context){
        ImageLoader.loadIconWithRetry(urlString, forceCenter, iconView, null, context, 0);
    }

    public static void loadIconWithBackground(String urlString, Boolean forceCenter, ImageView iconView, GradientDrawable iconViewBackground, Context context){
        ImageLoader.loadIconWithRetry(urlString, forceCenter, iconView, iconViewBackground, context, 0);
    }

    /**
     * retryCount counts repeat attempts for the same URL, and callers start it at 0.
     */
    static public void loadIconWithRetry(String urlString, final Boolean forceCenter, final ImageView iconView, final GradientDrawable iconViewBackground, final Context context, final int retryCount){
        final String resolvedUrlString;
        float density = context.getResources().getDisplayMetrics().density;
        float desiredHeight = 28.0f;
        float heightModifier = 1.0f;
        // Below density 1.5 the multiplier is 1, below 2.5 it is 2, otherwise 3, so at density 2.0
        // the requested height is 28 × 2 = 56.
        if (density < 1.5){
            heightModifier = 1.0f;
        } else if (density < 2.5){
            heightModifier = 2.0f;
        } else {
            heightModifier = 3.0f;
        }

        if (urlString != null) {
            int heightLoc = urlString.indexOf("&h=");
            if (heightLoc >= 0) {
                // Everything from "&h=" onward is replaced, including later parameters:
                // "a?w=5&h=20&q=1" at density 2.0 becomes "a?w=5&h=56.0", since String.valueOf of
                // a float keeps the decimal.
                resolvedUrlString = urlString.substring(0, heightLoc) + "&h=" + String.valueOf(desiredHeight * heightModifier);
            } else {
                resolvedUrlString = urlString;
            }
        } else {
            resolvedUrlString = urlString;
        }

        // Cancelling first stops a slower earlier request for a recycled view from overwriting the
        // new image; this also happens when the new URL is empty, which leaves the view's current
        // image in place.
        Picasso.with(context).cancelRequest(iconView);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (resolvedUrlString != null && !resolvedUrlString.isEmpty()){

            RequestCreator creator = Picasso.with(context).load(resolvedUrlString).tag(101).fit().centerInside();

            if (forceCenter){
                creator = creator.transform(new IconTransform());
            }

            creator.into(iconView, new Callback() {
                @Override
                public void onSuccess() {
                    // Set background
                    if (iconViewBackground != null){
                        iconViewBackground.setColor(context.getResources().getColor(R.color.teamIconColor));
                    }
                }

                @Override
                public void onError() {
                    // An http URL gets one retry as https, with the count reset to 0; other URLs
                    // retry with retryCount 1, 2 and 3, so an https URL is requested at most four
                    // times before the chain stops without notice.
                    if (resolvedUrlString.startsWith("http://")){
                        ImageLoader.loadIconWithRetry(resolvedUrlString.replace("http://", "https://"), forceCenter, iconView, iconViewBackground, context, 0);
                    } else {
                        if (retryCount < 3){
                            ImageLoader.loadIconWithRetry(resolvedUrlString, forceCenter, iconView, iconViewBackground, context, retryCount+1);
                        }
                    }
                }
            });
        }
    }

    public static void loadLogo(Post post, ImageView logoView, Context context){
        ImageLoader.loadLogoAttempt(post, logoView, context, 0);
    }

    /**
     * attempt picks the candidate (0 large, 1 medium, 2 small, 3 base), and values of 4 or more
     * stop further retries. For example, at attempt 1 with a medium URL equal to the large one
     * ignoring case, attempt becomes 2 and the small URL is used if it differs, so nextAttempt
     * becomes 3.
     */
    static public void loadLogoAttempt(final Post post, final ImageView logoView, final Context context, int attempt){
        String bestMatch = post.postSource;

        // A previously loaded url is used as is and never retried
        if (bestMatch != null){
            // Setting 4 makes nextAttempt 5, so an oversized bitmap from the stored URL does not
            // move on to other sizes.
            attempt = 4;
        } else {
            bestMatch = post.getLargeImage();

            // On attempt 1 try the medium image, or move on
            // to the next attempt if it matches the large one
            if (attempt == 1){
                String tempUrl = post.getMediumImage();
                if (!bestMatch.equalsIgnoreCase(tempUrl)){
                    bestMatch = tempUrl;
                } else {
                    attempt = 2;
                }
            }

            // On attempt 2 try the small image, or move on
            // to the next attempt if it matches the large one
            if (attempt == 2){
                String tempUrl = post.getSmallImage();
                if (!bestMatch.equalsIgnoreCase(tempUrl)){
                    bestMatch = tempUrl;
                } else {
                    attempt = 3;
                }
            }

            // On attempt 3 fall back to the base image
            if (attempt == 3){
                String tempUrl = post.getImage();
                if (!bestMatch.equalsIgnoreCase(tempUrl)){
                    bestMatch = tempUrl;
                }
            }
        }

        if (bestMatch != null){
            final int nextAttempt = attempt + 1;

            // Url used by the background task
            final String url = bestMatch;

            // Get the bitmap and pass back on the UI thread
            final Bitmap[] bitmaps = new Bitmap[1];

            UiHandler.execute(new UiHandler.Task() {
                public void doInBackground() {
                    try {
                        bitmaps[0] = Picasso.with(context).load(url).get();
                    } catch (IOException e) {
                        // An IOException leaves the slot null, so onPostExecute does nothing and
                        // no smaller size is tried.
                        e.printStackTrace();
                    }
                }

                public void onPostExecute() {
                    if (bitmaps[0] != null){
                        // Bitmaps over 50,000,000 bytes are recycled and the next size is tried,
                        // until nextAttempt reaches 4.
                        if (bitmaps[0].getByteCount() > 50000000){
                            bitmaps[0].recycle();
                            if (nextAttempt < 4) {
                                ImageLoader.loadLogoAttempt(post, logoView, context, nextAttempt);
                            }
                        } else {

                            // Remember the url that loaded successfully
                            post.postSource = url;

                            if (logoView != null) {
                                logoView.setImageBitmap(bitmaps[0]);
                            } else {
                                // Recycle if we aren't going to show
                                bitmaps[0].recycle();
                            }
                        }
                    }
                }
            });
        }
    }
}
