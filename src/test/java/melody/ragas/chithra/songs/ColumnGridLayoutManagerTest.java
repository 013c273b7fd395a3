/*
 * Checks that ColumnGridLayoutManager changes its span count to suit the RecyclerView's width,
 * both when it is attached to a view that already has a width and when it is attached before the
 * first layout. The display gives a portrait width of 720 px and the view is 1080 px wide. So a
 * manager given 2 columns is expected to end with 3 in both cases, which equals 2 scaled by
 * 1080/720.
 */
package melody.ragas.chithra.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Display 360x640 dp at xhdpi: a portrait width of 720 px. The RecyclerView is 1080 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
    }

    @Test
    public void attachedToALaidOutRecyclerViewPicksTheClosestColumnCount() {
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1080, 600));
        // Running the main looper lays out the view, so it has its 1080 px width before the
        // manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, recyclerView.getWidth());

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);

        // Attached to a view that already has a width, the count changes at once, with no further
        // layout pass.
        assertEquals(3, layoutManager.getSpanCount());

        // Detached and attached again, it adapts from the given count, not from the adapted one.
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void attachedBeforeItHasAWidthAdaptsAfterTheFirstLayout() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1080, 600));
        // The view has not been laid out yet, so the given count of 2 still stands.
        assertEquals(2, layoutManager.getSpanCount());

        // The pending layout gives the view its width, and after it the manager adapts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, layoutManager.getSpanCount());
    }
}
