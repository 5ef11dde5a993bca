/*
 * Checks the app's custom views and helpers under Robolectric with native graphics, so measuring,
 * layout and drawing to a Bitmap give real results. It covers the image view whose height follows
 * its width, the scrim over only the window insets, and dividers above selected rows. It also
 * covers a recycler that drops its adapter on detach, a text view that keeps its focus, and the
 * decode format a Glide module sets. Each test builds its view on a bare activity and checks
 * measured sizes, pixels or item offsets.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    /**
     * A fresh activity per test gives the views a context with the app's resources and a window to
     * attach to.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aspectRatioImageViewTakesItsHeightFromItsWidth() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionToMatch, "1").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // A 100 by 50 image measured 300 wide: 300 * 50 / 100 gives 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutTheNamedAncestorIsNotCapped() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionToMatch, "1").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // Set as the activity's content, the view has no ancestor with the id recycler.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is 150, the same as with no parentId or widthRatio at all.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // Insets of 10 at the top and 20 at the bottom, none at the sides.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y 5 lies in the top strip 0–10 and y 90 in the bottom strip 80–100; y 50 lies between
        // them.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void dividerGoesOnlyBeforeSelectedItems() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new SelectableAdapter());
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler);
        // 1000 px of height holds all four 50 px rows, so children 2 and 3 exist after layout.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 200, 1000);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect selected = new Rect();
        // Child 2 holds a SelectedHolder; the decoration is asked directly, with a null state.
        decoration.getItemOffsets(selected, recycler.getChildAt(2), recycler, null);
        Rect plain = new Rect();
        decoration.getItemOffsets(plain, recycler.getChildAt(3), recycler, null);
        // The selected row gets at least the material padding above it, and the plain row gets
        // none.
        assertTrue(selected.top >= padding);
        assertEquals(0, plain.top);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new SelectableAdapter());
        root.addView(recycler);
        // Removing it from a view in the window detaches it, after which it should hold no
        // adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // After the window loses focus, the view still reports itself focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void glideModuleFromTheManifestIsAppliedWhenGlideIsBuilt() throws Exception {
        // Glide.get builds the singleton on first use; getDecodeFormat isn't public, so it is read
        // by reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    /** Four rows; the third is the only one that says it is selected. */
    private static class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Plain 200 by 50 rows; view type 1 gets a SelectedHolder, and the others get an
            // anonymous subclass because ViewHolder is abstract.
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(200, 50));
            return viewType == 1 ? new SelectedHolder(row) : new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public int getItemViewType(int position) {
            // Position 2 alone gets view type 1.
            return position == 2 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private static class SelectedHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable {
        SelectedHolder(View row) {
            super(row);
        }

        @Override
        public boolean isSelected() {
            // Always true, so every holder of this class counts as selected.
            return true;
        }
    }
}
