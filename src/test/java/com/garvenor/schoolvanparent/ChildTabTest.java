/*
 * Robolectric tests of each child's tab on the home screen after logging in as the sample parent.
 * They cover its advert pager, adverts pushed live by a KEY broadcast, and the call-attendant
 * button. The helpers find a child's fragment view by the name at the start of its txt_class text,
 * then its pager, then a page by title. The tests click these views and read the intents the
 * activity started.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garvenor.schoolvanparent.activities.ChildInfoFragment;
import com.garvenor.schoolvanparent.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChildTabTest extends AppTest {

    /** Home, once both tabs are there and both children's adverts have loaded (Diya has none). */
    static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until both fragments have views, Aarav's pager has inflated both pages, and Diya's
        // pager is hidden because she has no adverts. Until then the adverts are still loading.
        StandIn.waitFor(() -> {
            View a = child(main, "Aarav"), d = child(main, "Diya");
            return a != null && d != null && pager(a).getChildCount() == 2 && pager(d).getVisibility() == View.GONE;
        });
        return main;
    }

    /** The view of the child's ChildInfoFragment. */
    static View child(MainActivity main, String name) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            // Matches on the name plus a space, so Aarav matches Aarav Sharma.
            if (f instanceof ChildInfoFragment && v != null
                    && ((TextView) v.findViewById(R.id.txt_class)).getText().toString().startsWith(name + " ")) {
                return v;
            }
        }
        return null;
    }

    static ViewPager pager(View child) {
        return child.findViewById(R.id.viewpager);
    }

    static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (title.equals(((TextView) p.findViewById(R.id.txt_title)).getText().toString())) {
                // Returns rl_main, the page's clickable area, not the title view.
                return p.findViewById(R.id.rl_main);
            }
        }
        return null;
    }

    @Test
    public void advertPagesShowImageOrTextAndOpenRedirect() throws Exception {
        login("9876543210", "123456");
        MainActivity main = home();
        ViewPager ads = pager(child(main, "Aarav"));
        assertEquals(2, ads.getAdapter().getCount());
        View image = page(ads, "Summer camp"), text = page(ads, "Holiday notice");
        assertEquals(View.VISIBLE, image.findViewById(R.id.img_slide).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.scrollview_text).getVisibility());
        assertEquals(View.VISIBLE, text.findViewById(R.id.scrollview_text).getVisibility());
        assertEquals("The van does not run on 26 January.",
                ((TextView) text.findViewById(R.id.txt_text)).getText().toString());

        // An image advert with a url opens it in an ACTION_VIEW intent, while the text advert's
        // click starts nothing.
        image.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/offer", web.getDataString());
        text.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keyBroadcastAddsAdvertsToResumedPagers() throws Exception {
        login("9876543210", "123456");
        MainActivity main = home();
        // KEY carries a JSON array of adverts in its data extra, and each resumed pager appends
        // them. Aarav goes from 2 to 3 and Diya from 0 to 1, which also makes her pager visible.
        app.sendBroadcast(new Intent("KEY").putExtra("data",
                "[{\"type\":\"text\",\"title\":\"Fees\",\"description\":\"Due Friday\",\"url\":\"\"}]"));
        ViewPager aarav = pager(child(main, "Aarav")), diya = pager(child(main, "Diya"));
        StandIn.waitFor(() -> aarav.getAdapter().getCount() == 3 && diya.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, diya.getVisibility());
    }

    @Test
    public void callAttendantDialsNumberOrAlertsWhenNone() throws Exception {
        login("9876543210", "123456");
        MainActivity main = home();
        child(main, "Aarav").findViewById(R.id.rl_call).performClick();
        // The number is fetched in the background, so the dial intent appears only after that task
        // finishes.
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9123456780", dial.getDataString());

        child(main, "Diya").findViewById(R.id.rl_call).performClick();
        assertEquals("Contact Number Not Available", alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The number arrives after the user has left Aarav's tab: nothing is dialled.
        waitForTasks();
        // Counting completed pool tasks shows when the background half of the next fetch is done,
        // while its result still waits for the main looper.
        long done = TASKS.getCompletedTaskCount();
        View aarav = child(main, "Aarav");
        aarav.findViewById(R.id.rl_call).performClick();
        while (TASKS.getCompletedTaskCount() == done) {
            Thread.sleep(20);
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() == aarav) {
                // Removes Aarav's fragment synchronously with commitNow before the looper runs, so
                // the late result reaches a fragment that is no longer attached.
                main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
