package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodserver.AODContentServer;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J30 and the rules AODConstraintLayout rests on: children placed by constraint strings, solved
 * by the kiwi solver.
 */
@RunWith(RobolectricTestRunner.class)
public class AODConstraintLayoutTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void measureAndLayout(View layout, int width, int heightSpec) {
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        layout.layout(0, 0, width, layout.getMeasuredHeight());
    }

    private static void exactly(View layout, int width, int height) {
        measureAndLayout(layout, width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** As AODModel builds a "ConstraintLayout", with children tagged as in constraint strings. */
    private static AODConstraintLayout layout(String[] constraints, View... children) {
        KiwiViewIdResolver resolver = new KiwiViewIdResolver();
        AODConstraintLayout layout = new AODConstraintLayout(context(), resolver);
        resolver.setContainer(layout);
        layout.setId(AODViewUtil.generateViewId());
        layout.setTag("layout");
        for (View child : children) {
            child.setId(AODViewUtil.generateViewId());
            layout.addView(child);
        }
        layout.registerConstraints(constraints);
        return layout;
    }

    private static View view(String tag) {
        View view = new View(context());
        view.setTag(tag);
        return view;
    }

    private static AODTextView label(String tag, String text) {
        AODTextView label = new AODTextView(context());
        label.setTag(tag);
        label.setText(text);
        return label;
    }

    @Test
    public void j30_theServedConstraintLayoutPlacesItsChildrenWhereItsConstraintsSay() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 6);

        View page = AODAppDriver.view(main, "kiwiPage");
        View badge = AODAppDriver.view(main, "kiwiBadge");
        AODTextView title = (AODTextView) AODAppDriver.view(main, "kiwiTitle");
        View note = AODAppDriver.view(main, "kiwiNote");
        assertTrue(page instanceof AODConstraintLayout);
        // the style's padding insets(114, 16, 16, 16) gives the margins
        assertEquals(page.getWidth() - 16 - 48, badge.getLeft());
        assertEquals(114, badge.getTop());
        assertEquals(48, badge.getHeight());
        assertEquals(16, title.getLeft());
        assertEquals(114, title.getTop());
        assertEquals(badge.getLeft() - 8, title.getRight());
        // the title is as high as its one line of text, and the note follows it
        assertEquals(1, title.getLineCount());
        assertEquals(title.getLayout().getHeight(), title.getHeight());
        assertEquals(title.getBottom() + 8, note.getTop());
        assertEquals(16, note.getLeft());
        assertEquals(page.getWidth() - 16, note.getRight());
    }

    @Test
    public void theSplashConstraintsPlaceItsViewsAndTheWeakTopsGiveWayToTheBottomBounds() {
        // as AODSplashActivity builds it
        KiwiViewIdResolver resolver = new KiwiViewIdResolver();
        AODSplashLayout splash = new AODSplashLayout(context(), resolver);
        resolver.setContainer(splash);

        exactly(splash, 400, 600);
        View logo = splash.findViewWithTag("logoImage");
        View error = splash.findViewWithTag("errorMessageView");
        View spinner = splash.findViewWithTag("progressBar");
        assertEquals(400, logo.getWidth());
        assertEquals(600, logo.getHeight());
        assertEquals(450, error.getTop());
        assertEquals(150, error.getHeight());
        assertEquals(175, spinner.getLeft());
        assertEquals(545, spinner.getTop());
        // inside the error view, "super" is the error view itself
        View image = splash.findViewWithTag("networkErrorViewImage");
        View text = splash.findViewWithTag("networkErrorViewText");
        assertEquals(0, image.getTop());
        assertEquals(175, image.getLeft());
        assertEquals(55, text.getTop());
        assertEquals(95, text.getHeight());
        assertEquals(400, text.getWidth());

        exactly(splash, 300, 1000);
        assertEquals(1000, logo.getHeight());
        assertEquals(500, error.getTop());
        assertEquals(125, spinner.getLeft());
        assertEquals(600, spinner.getTop());
    }

    @Test
    public void strengthsRankAndAConflictingRequiredConstraintIsSkipped() {
        View a = view("a"), b = view("b"), c = view("c");
        AODConstraintLayout layout = layout(new String[]{
                "a.left = 10 @weak", "a.left = 20 @medium",
                "b.left = 20 @medium", "b.left = 30 @strong",
                "c.left = 30 @strong", "c.left = 40",
                "c.left <= 35",
                "c.width = 25"}, a, b, c);

        exactly(layout, 300, 200);

        assertEquals(20, a.getLeft());
        assertEquals(30, b.getLeft());
        assertEquals(40, c.getLeft());
        assertEquals(25, c.getWidth());
    }

    @Test
    public void aLabelIsAsHighAsItsTextAndFollowsItWhenTheTextChanges() {
        AODTextView text = label("text", "One line");
        View below = view("below");
        AODConstraintLayout layout = layout(new String[]{
                "text.top = super.top", "text.leading = super.leading", "text.trailing = super.trailing",
                "below.top = text.bottom", "below.height = 10", "below.width = 10"}, text, below);

        exactly(layout, 300, 500);
        int oneLine = text.getHeight();
        assertEquals(text.getLayout().getHeight(), oneLine);
        assertEquals(oneLine, below.getTop());

        text.setText("One\ntwo\nthree");
        exactly(layout, 300, 500);
        assertEquals(3, text.getLineCount());
        assertEquals(text.getLayout().getHeight(), text.getHeight());
        assertTrue(text.getHeight() > oneLine);
        assertEquals(text.getHeight(), below.getTop());
    }

    @Test
    public void superSelfAndContainerNameTheLayoutItselfWhichTakesItsHeightFromThem() {
        View a = view("a");
        AODConstraintLayout layout = layout(new String[]{
                "a.top = container.top + 5", "a.left = super.left + 7", "a.height = 20", "a.width = 20",
                "self.height = a.bottom + 10"}, a);

        measureAndLayout(layout, 300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(7, a.getLeft());
        assertEquals(5, a.getTop());
        assertEquals(35, layout.getMeasuredHeight());
    }

    @Test
    public void anUnknownViewNameIsAFrameOfItsOwnThatOthersCanFollow() {
        View a = view("a");
        AODConstraintLayout layout = layout(new String[]{
                "ghost.left = super.left + 30", "ghost.width = 20",
                "a.left = ghost.right", "a.top = 0", "a.width = 10", "a.height = 10"}, a);

        exactly(layout, 300, 200);

        assertEquals(50, a.getLeft());
    }
}
