/*
 * One Robolectric test that taps the first card's thumbnail in MainActivity, takes the intent it
 * starts, builds AppDetailsActivity from that intent, and checks the shown name, description, age
 * rating, traits and screenshot count of the first game.
 */
package net.pelrolor.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {
    @Test
    public void thumbnailOpensDetailsOfItsGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup cards = main.findViewById(R.id.AppCardLayout);
        // Child 0 of AppCardLayout is the first game's card; a click on its Thumbnail must start
        // the details activity.
        cards.getChildAt(0).findViewById(R.id.Thumbnail).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is passed through unchanged, so the details screen must find its
        // game from that intent alone.
        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        assertEquals("Game MW", ((TextView)details.findViewById(R.id.AppNameText)).getText().toString());
        String description = ((TextView)details.findViewById(R.id.AppDescriptionText)).getText().toString();
        assertTrue(description.startsWith("A placeholder game") && description.endsWith("friends online."));
        ImageView rating = details.findViewById(R.id.AppRatingImage);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // getCreatedFromResId checks that the image came from the iarc_12 resource, not merely
        // that some image is visible.
        assertEquals(R.drawable.iarc_12, shadowOf(rating.getDrawable()).getCreatedFromResId());
        assertEquals("Multiplayer", ((TextView)details.findViewById(R.id.AppTraitsText)).getText().toString());
        ViewGroup carousel = details.findViewById(R.id.ScreenshotsCarousel);
        // The carousel's first child holds the screenshot views; four are expected for this game.
        assertEquals(4, ((ViewGroup)carousel.getChildAt(0)).getChildCount());
    }
}
