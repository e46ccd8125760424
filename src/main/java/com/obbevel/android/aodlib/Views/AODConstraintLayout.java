/*
 * Lays out child views with a Kiwi (Cassowary) constraint solver: constraint strings from the
 * applied AODStyle are parsed into Constraint objects, kept per layout, and pushed into a Solver
 * during measurement. Nested AODConstraintLayouts share the outermost layout's Solver, variable
 * resolver and container frame, which addView hands down, so the whole tree is solved as one
 * system. Only the outermost layout pins the origin and feeds the measure spec sizes into the
 * container's edit variables. onMeasure gathers nested children's constraints, solves, measures
 * children and sets its own size; onLayout then reads each child's solved frame by view id and
 * places it relative to this layout's frame. The class also keeps the AOD view state (frame,
 * margin, shadow, border, styles, model, per-child state) and delegates styling and bubble actions
 * to AODStyleEngine and AODViewUtil.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODConstraintLayoutReferenceHolder;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Interfaces.AODViewSizeChangeListener;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.kiwi_android_components.KiwiAndroidView;
import com.obbevel.android.kiwi_android_components.KiwiConstraintMappingStructure;
import com.obbevel.android.kiwi_android_components.KiwiConstraintParser;
import com.obbevel.android.kiwi_android_components.KiwiFrame;
import com.obbevel.android.kiwi_android_components.KiwiLayout;
import com.obbevel.android.kiwi_android_components.KiwiVariableResolver;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.birkett.kiwi.Constraint;
import no.birkett.kiwi.DuplicateConstraintException;
import no.birkett.kiwi.DuplicateEditVariableException;
import no.birkett.kiwi.RequiredFailureException;
import no.birkett.kiwi.Solver;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.UnknownConstraintException;
import no.birkett.kiwi.UnknownEditVariableException;
import no.birkett.kiwi.UnsatisfiableConstraintException;
import no.birkett.kiwi.Variable;

import org.json.JSONArray;
import org.json.JSONException;

public class AODConstraintLayout extends ViewGroup implements AODView, AODBubbleActionChainNode,
        AODLayoutTopGuideLengthProvider, KiwiAndroidView, KiwiLayout {

    private static final String LOG_TAG = AODConstraintLayout.class.getSimpleName();

    /**
     * Frame taken from the applied style in setAODStyle, or set directly through setAODFrame.
     */
    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    /**
     * Holds the saved states of AODView children, keyed by their child index; replaced wholesale
     * on restore and on resetData.
     */
    private AODViewState mViewState;

    private List<AODStyle> mRegisteredStyles;
    private AODStyle mCurrentStyle;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;

    private AODModel mModel;

    /**
     * Constraint Layout parameters
     */
    private boolean mIsOriginFixed = false;
    /**
     * Maps view names to KiwiFrames; the outermost layout creates it and nested layouts reuse the
     * same instance, so every frame name in the tree resolves against one map.
     */
    private KiwiVariableResolver mVariableResolver;
    /**
     * Each instance starts with its own solver, but addView replaces a nested layout's solver with
     * its parent's, so only the outermost layout's solver is used by the tree.
     */
    private Solver mSolver = new Solver();
    /**
     * Placeholder frame until setupContainerFrame looks up the outermost layout's own frame by
     * tag, or addView copies the parent's container frame into a nested layout.
     */
    private KiwiFrame mContainerFrame = new KiwiFrame(mSolver);
    /**
     * Constraints parsed from this layout's styles; they enter the shared solver only through
     * sendConstraintsUpToSolver, setAODStyle or updateTopLayoutGuideLength.
     */
    private ArrayList<Constraint> mKiwiConstraints = new ArrayList<>();
    /**
     * Constraint mappings grouped by constant name, such as "topLayoutGuideLength", so they can be
     * reparsed when that constant changes.
     */
    private HashMap<String, ArrayList<KiwiConstraintMappingStructure>> mConstantConstraints = new HashMap<>();
    private int[] mPadding = new int[]{0, 0, 0, 0};
    /**
     * Weak, so registering a text layout view here does not keep it alive; it may read as null
     * later.
     */
    private WeakReference<AODTextLayoutView> mTextLayoutViewWeakReference;
    /**
     * True once mKiwiConstraints have been pushed into the solver; it prevents pushing them twice
     * and makes setAODStyle send newly parsed constraints straight to the solver.
     */
    private boolean mHasConstraintsSentToSolver;
    private KiwiViewIdResolver mViewIdResolver;
    /**
     * Set when an AODTextLayoutView child is added; setAODStyle then appends new constraints
     * instead of resetting the Kiwi state first.
     */
    private boolean mHasAODTextLayoutView;

    /**
     * The id resolver turns child view ids into the names used by getKiwiFrameById; the solver's
     * variable resolver is only set up later, on attach, style or addView.
     */
    public AODConstraintLayout(Context context, KiwiViewIdResolver resolver) {
        super(context);
        mViewIdResolver = resolver;
        mViewState = new AODViewState();
        mRegisteredStyles = new ArrayList<>();
        mHasConstraintsSentToSolver = false;
    }

    @Override
    public void setAODData(HashMap<String, Object> model) {
        // Only the "model" entry is read; when it is absent the previous model is kept.
        if (model.containsKey("model")) {
            mModel = (AODModel)model.get("model");
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {
        // The style is reapplied only if it is a different object or has been flagged as updated
        // since the last application.
        if (style != mCurrentStyle || style.isUpdated()) {
            mFrame = style.getFrame();
            // The last argument tells the engine whether this view has ever been attached to a
            // window.
            AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount()!= 0);
            if (style.getCassowaryConstraints() != null) {
                if (!mHasAODTextLayoutView) {
                    // Clears the previous style's constraints; for a nested layout that already
                    // sent them, this removes them from the shared solver, and for the outermost
                    // layout it resets the whole solver and resolver.
                    resetKiwi();
                    // Re-applies the current padding to this layout's frame, which may have been
                    // recreated by the resolver reset above.
                    setKiwiPadding(mPadding);
                }
                JSONArray content = style.getCassowaryConstraints();
                // Remembers where the new constraints will start; e.g. with 5 stored and 3 parsed,
                // indices 5 to 7 are the new ones pushed below.
                int previousCount = mKiwiConstraints.size();
                registerConstraints(content);
                if (mHasConstraintsSentToSolver) {
                    // Once the solver already holds this layout's earlier constraints, only the
                    // newly parsed tail is added, wrapped in an ArrayList because that is the
                    // parameter type.
                    addAllConstraintsToSolver(new ArrayList<Constraint>(
                            mKiwiConstraints.subList(previousCount, mKiwiConstraints.size())));
                }
            }
            // Clears the flag so the same style object is skipped on the next call.
            style.setUpdated(false);
        }
    }

    /**
     * Model updates are not handled here; the model changes only through setAODData.
     */
    @Override
    public void onModelDataUpdated(HashMap<String, Object> modelDataUpdated) {

    }

    @Override
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {
        mFrame = frame;
    }

    @Override
    public int[] getMargin() {
        return mMargin;
    }

    @Override
    public void setMargin(int[] margin) {
        mMargin = margin;
    }

    @Override
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        mShadow = shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder() {
        return mBorder;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    /**
     * Asks every AODView child for its state and stores it in this layout's own state under the
     * child's index; non-AOD children leave their index empty.
     */
    @Override
    public AODViewState saveAODViewState() {
        int childCount = getChildCount();
        AODViewState vs;
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof AODView) {
                vs = ((AODView)v).saveAODViewState();
                mViewState.addChildState(i, vs);
            }
        }
        return mViewState;
    }

    /**
     * Indexes must line up with the children present when the state was saved; children without a
     * stored state are left as they are.
     */
    @Override
    public void restoreAODViewState(AODViewState viewState) {
        mViewState = viewState;
        int childCount = getChildCount();
        AODViewState vs;
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof AODView) {
                vs = viewState.getChildState(i);
                if (vs != null)
                    ((AODView)v).restoreAODViewState(vs);
            }
        }
    }

    @Override
    public void registerStyleToAODView(AODStyle style) {
        AODStyleEngine.addStyle(this, style);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        return mRegisteredStyles;
    }

    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    @Override
    public void setCurrentStyle(AODStyle currentStyle) {
        mCurrentStyle = currentStyle;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }

    /**
     * Clears all style, model and view-state data and then drops every Kiwi constraint owned by
     * this layout.
     */
    @Override
    public void resetData() {
        mFrame = null;
        mMargin = null;
        mRegisteredStyles = new ArrayList<>();
        mViewState = new AODViewState();
        mCurrentStyle = null;
        mShadow = null;
        mBorder = null;
        mModel = null;
        resetKiwi();
    }

    /**
     * Walks up while the parent is also an AODConstraintLayout; e.g. for A containing B containing
     * C, calling this on C returns A.
     */
    @Override
    public KiwiLayout getKiwiContainerView() {
        AODConstraintLayout curParent = this;
        while (curParent.getParent() instanceof AODConstraintLayout) {
            curParent = (AODConstraintLayout) curParent.getParent();
        }
        return curParent;
    }

    @Override
    public double getConstantValueForTopLayoutGuideLength() {
        return getLayoutTopGuideLength();
    }

    /**
     * No bottom guide is supported, so constraints using this constant always see 0.
     */
    @Override
    public double getConstantValueForBottomLayoutGuideLength() {
        return 0;
    }

    /**
     * Creates the list for a constant on first use; repeated mappings for the same name are
     * appended, not merged.
     */
    @Override
    public void storeConstantConstraints(String constantName, KiwiConstraintMappingStructure constraintConstructor) {
        ArrayList<KiwiConstraintMappingStructure> list = mConstantConstraints.get(constantName);
        if (list == null) {
            list = new ArrayList<>();
            mConstantConstraints.put(constantName, list);
        }
        list.add(constraintConstructor);
    }

    @Override
    public double[] getViewPaddingForKiwi() {
        // mPadding is {top, left, bottom, right}; Kiwi takes left, top, right, bottom
        return new double[] {
            mPadding[1], mPadding[0], mPadding[3], mPadding[2]
        };
    }

    @Override
    public String getViewNameForKiwi() {
        // The view's tag is its Kiwi name, so a tag must be set before the parser or resolver asks
        // for it, or toString throws NullPointerException.
        return getTag().toString();
    }

    @Override
    public int getLayoutTopGuideLength() {
        // Recurses up through parents that provide a guide length and returns 0 at the first
        // parent that does not.
        ViewParent parent = getParent();
        return parent instanceof AODLayoutTopGuideLengthProvider ?
                ((AODLayoutTopGuideLengthProvider)parent).getLayoutTopGuideLength() : 0;
    }

    @Override
    public void performBubbleAction(View view, View caller, String value) {
        // Handles the action with this layout's model rather than forwarding it further.
        AODViewUtil.performDefaultBubbleAction(view, this, value, mModel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The resolver is needed before constraints can be parsed; a nested layout picks up its
        // parent's resolver here if it has none yet.
        if (mVariableResolver == null) {
            setupVariableResolver();
        }
        // Constraints using the top guide constant are rebuilt once a style exists, because the
        // guide length comes from the parent chain this view has now joined.
        if (mCurrentStyle != null) {
            updateTopLayoutGuideLength();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the outermost layout owns the container; nested layouts share its solver, so fixing
        // the origin or size again there would duplicate those constraints.
        if (!(getParent() instanceof AODConstraintLayout)) {
            // The two origin constraints are added once per solver lifetime; resetKiwi clears this
            // flag after resetting the solver.
            if (!mIsOriginFixed) {
                mIsOriginFixed = true;
                try {
                    mSolver.addConstraint(KiwiConstraintParser.parseConstraint("container.left == 0", mVariableResolver, this));
                    mSolver.addConstraint(KiwiConstraintParser.parseConstraint("container.top == 0", mVariableResolver, this));
                } catch (DuplicateConstraintException e) {
                    e.printStackTrace();
                } catch (UnsatisfiableConstraintException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every pass so the container follows the latest measure spec.
            setContainerFrameWidthAndHeight(widthMeasureSpec, heightMeasureSpec);
        }
        // send sub constraints to Solver
        collectConstraintsFromChildren();
        // Each layout pushes its own stored constraints at most once; later additions go through
        // setAODStyle.
        if (!mHasConstraintsSentToSolver) {
            sendConstraintsUpToSolver();
        }

        // Solves before measuring children so measureChildren reads current frame sizes.
        mSolver.updateVariables();
        measureChildren();
        setMeasuredDimensionForConstraintLayout(widthMeasureSpec, heightMeasureSpec);
        // Solves again after children and this layout are measured, so values read during layout
        // reflect those passes.
        mSolver.updateVariables();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child frames hold absolute solver coordinates; each child's position is made relative to
        // this layout's own frame, e.g. own left 100 and child left 130 place the child at x = 30.
        mSolver.updateVariables();
        int count = getChildCount();
        for ( int i = 0 ; i < count ; i++){
            View v = getChildAt(i);
            // GONE children are skipped here, matching measureChildren and
            // collectConstraintsFromChildren.
            if (v.getVisibility() == View.GONE) continue;
            int childViewTag = v.getId();
            KiwiFrame frame = getKiwiFrameById(childViewTag);
            int left = (int) (frame.getLeft().getValue()) - (int) (getKiwiFrameById(getId()).getLeft().getValue());
            int top = (int) (frame.getTop().getValue()) - (int) (getKiwiFrameById(getId()).getTop().getValue());
            int width = (int)(frame.getWidth().getValue());
            int height = (int)(frame.getHeight().getValue());
            v.layout(left, top, left + width, top + height);
            // Nested constraint layouts are only positioned; every other child is re-measured at
            // exactly its laid-out size so its measured size matches its bounds.
            if (!(v instanceof AODConstraintLayout)) {
                boolean textViewSizeUpdated = false;
                if (v instanceof AODTextView || v instanceof AODTextLayoutView) {
                    int newHeight = (int) frame.getHeight().getValue();
                    if (newHeight != height) {
                        textViewSizeUpdated = true;
                    }
                    height = newHeight;
                }
                // The text layout view's inner text view is re-measured only when its measured
                // size differs from the solved frame size.
                if (v instanceof AODTextLayoutView) {
                    if (((AODTextLayoutView) v).getTextViewMeasuredWidth() != width || ((AODTextLayoutView) v).getTextViewMeasuredHeight() != height) {
                        ((AODTextLayoutView) v).measureTextView(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    }
                }
                v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                if ((v instanceof AODTextView || v instanceof AODTextLayoutView) && textViewSizeUpdated) {
                    v.layout(left, top, left + width, top + height);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Own borders are drawn under the content; the children's shadows are drawn after onDraw
        // but before the framework draws the children themselves, so shadows sit beneath them.
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
        AODStyleEngine.drawShadowsForChildren(this, canvas);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params fill the parent in both directions.
        return new AODConstraintLayout.LayoutParams();
    }

    @Override
    public void addView(@NonNull View child) {
        // Every child added through this method gets wrap-content params and is appended at the
        // end, whatever params it had.
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.addView(child, -1, param);

        // A nested layout is wired into this tree: it receives the shared resolver, solver and
        // container frame, and must fix no origin of its own.
        if (child instanceof AODConstraintLayout) {
            // The resolver is created first so the child never receives a null resolver.
            if (mVariableResolver == null) setupVariableResolver();
            ((AODConstraintLayout) child).mVariableResolver = mVariableResolver;
            ((AODConstraintLayout)child).mIsOriginFixed = false;
            ((AODConstraintLayout)child).mSolver = mSolver;
            ((AODConstraintLayout)child).mContainerFrame = getContainerFrame();
        }

        // Lets the child keep a reference back to this layout, as registerTextLayoutView does for
        // text layout views.
        if (child instanceof AODConstraintLayoutReferenceHolder) {
            ((AODConstraintLayoutReferenceHolder) child).registerConstraintLayout(this);
        }

        if (child instanceof AODTextLayoutView) {
            // Once set this flag stays true; only a new instance starts without it.
            mHasAODTextLayoutView = true;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves the superclass state together with the children's view ids, in child order.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // know children IDs
        int[] childrenIDs = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++)
            childrenIDs[i] = getChildAt(i).getId();
        bundle.putIntArray("childrenIDs", childrenIDs);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // in case we have view IDs to restore
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int[] childrenIDs = bundle.getIntArray("childrenIDs");
            // Ids are reassigned by position, so they are restored only when the child count still
            // matches; otherwise the current ids stay.
            if (childrenIDs != null && childrenIDs.length == getChildCount())
                for (int i = 0; i < childrenIDs.length; i++)
                    getChildAt(i).setId(childrenIDs[i]);
            // Unwraps the superclass state saved in onSaveInstanceState before handing it to the
            // superclass; a non-Bundle state is passed through unchanged.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Collect child nodes and add their constraints into their parent solver
     */
    public void collectConstraintsFromChildren() {
        // Only direct, visible nested layouts that have not yet sent their constraints are
        // handled; constraints of GONE children stay out of the solver.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (child instanceof AODConstraintLayout) {
                if (!((AODConstraintLayout) child).mHasConstraintsSentToSolver) {
                    ((AODConstraintLayout) child).sendConstraintsUpToSolver();
                }
            }
        }
    }

    /**
     * A two-argument variant, not the View callback; it forwards the new size to the registered
     * text layout view while that view is still reachable.
     */
    public void onSizeChanged(int currentWidth, int currentHeight) {
        if (mTextLayoutViewWeakReference != null && mTextLayoutViewWeakReference.get() != null) {
            mTextLayoutViewWeakReference.get().onEnhancementElementSizeChanged(this, currentWidth, currentHeight);
        }
    }

    public void updateTopLayoutGuideLength() {
        // Only mappings stored under this constant name are rebuilt; without any, nothing happens.
        ArrayList<KiwiConstraintMappingStructure> kiwiConstraintMappingStructureList =
                mConstantConstraints.get("topLayoutGuideLength");
        if (kiwiConstraintMappingStructureList != null) {
            // Iterates over a copy because each mapping is removed from the original list inside
            // the loop.
            ArrayList<KiwiConstraintMappingStructure> listCopy = new ArrayList<>(kiwiConstraintMappingStructureList);
            Constraint con;
            Iterator<KiwiConstraintMappingStructure> iterator = listCopy.iterator();
            while (iterator.hasNext()) {
                KiwiConstraintMappingStructure structure = iterator.next();

                // The old constraint is removed only if the solver holds it, so a constraint not
                // yet sent is simply replaced.
                if (mSolver.hasConstraint(structure.getKiwiConstraint())) {
                    try {
                        mSolver.removeConstraint(structure.getKiwiConstraint());
                    } catch (UnknownConstraintException e) {
                        e.printStackTrace();
                    }
                }
                mKiwiConstraints.remove(structure.getKiwiConstraint());
                kiwiConstraintMappingStructureList.remove(structure);
                // Reparses the stored string with this layout as the provider, so the new
                // constraint picks up the current constant value.
                con = KiwiConstraintParser.parseConstraint(structure.getStringConstraint(), mVariableResolver, this);
                try {
                    mSolver.addConstraint(con);
                } catch (DuplicateConstraintException e) {
                    e.printStackTrace();
                } catch (UnsatisfiableConstraintException e) {
                    e.printStackTrace();
                }
                // The rebuilt constraint replaces the old one in this layout's list, so a later
                // reset or removal finds the current object.
                mKiwiConstraints.add(con);
            }
            // Solves once after all rebuilt constraints are in, rather than per constraint.
            mSolver.updateVariables();
        }
    }

    public void updateBottomLayoutGuideLength() {
    }

    /**
     * Looks up the view's name through the id resolver, then the frame by that name in the shared
     * variable resolver.
     */
    public KiwiFrame getKiwiFrameById(int viewId) {
        return getKiwiFrameByName(mViewIdResolver.getViewNameById(viewId));
    }

    public void sendConstraintsUpToSolver() {
        addAllConstraintsToSolver(mKiwiConstraints);
        // After this, setAODStyle adds newly parsed constraints to the solver immediately.
        mHasConstraintsSentToSolver = true;
    }

    public void setKiwiPadding(int[] paddingBorder) {
        // The padding is kept even when no frame exists yet, so getViewPaddingForKiwi can serve it
        // later.
        mPadding = paddingBorder;
        KiwiFrame myFrame = getKiwiFrameById(getId());
        if (myFrame != null) {
            // Reorders {top, left, bottom, right} into {left, top, right, bottom}; e.g. {8, 4, 8,
            // 4} becomes {4, 8, 4, 8}.
            double[] dp = {mPadding[1], mPadding[0], mPadding[3], mPadding[2]};
            myFrame.setPaddingValues(dp);
        }
    }

    public void registerTextLayoutView(AODTextLayoutView textLayoutView) {
        mTextLayoutViewWeakReference = new WeakReference<>(textLayoutView);
    }

    public Solver getSolver() {
        return mSolver;
    }

    public KiwiFrame getContainerFrame() {
        return mContainerFrame;
    }

    public KiwiFrame getKiwiFrameByName(String viewName) {
        // Needs the variable resolver to be set up first.
        return mVariableResolver.getFrameFromMap(viewName);
    }

    /**
     * Parses each JSON entry into a Constraint and stores it without touching the solver; a bad
     * entry is logged and skipped while the rest are still parsed.
     */
    private void registerConstraints(JSONArray content) {
        if (mVariableResolver == null) {
            setupVariableResolver();
        }
        Constraint constraint;
        for (int i = 0; i < content.length(); i++) {
            try {
                constraint = KiwiConstraintParser.parseConstraint(content.getString(i), mVariableResolver, this);
                mKiwiConstraints.add(constraint);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "constraints not set correctly," +
                        " please double check your Json content: " + content.toString(), e);
            }
        }
    }

    /**
     * Same as the JSON variant, but strings need no extraction, so no per-entry error handling
     * applies.
     */
    protected void registerConstraints(String[] content) {
        if (mVariableResolver == null) {
            setupVariableResolver();
        }
        Constraint constraint;
        for (String aContent : content) {
            constraint = KiwiConstraintParser.parseConstraint(aContent, mVariableResolver, this);
            mKiwiConstraints.add(constraint);
        }
    }

    /**
     * Each constraint is added on its own, so a duplicate or unsatisfiable one is logged and
     * skipped without stopping the rest; a layout is then requested so the new solution is used.
     */
    public void addAllConstraintsToSolver(ArrayList<Constraint> constraints) {
        for (Constraint constraint: constraints) {
            try {
                mSolver.addConstraint(constraint);
            } catch (DuplicateConstraintException e) {
                e.printStackTrace();
            } catch (UnsatisfiableConstraintException e) {
                e.printStackTrace();
            }
        }
        requestLayout();
    }

    /**
     * Removes each constraint separately; an unknown one is logged and skipped, and a layout is
     * requested afterwards.
     */
    public void removeAllConstraintsFromSolver(ArrayList<Constraint> constraints) {
        for (Constraint constraint: constraints) {
            try {
                mSolver.removeConstraint(constraint);
            } catch (UnknownConstraintException e) {
                e.printStackTrace();
            }
        }
        requestLayout();
    }

    public void setupVariableResolver() {
        // A nested layout reuses its parent's resolver, which is null if the parent has none yet;
        // a layout without such a parent becomes the root and creates a resolver bound to its own
        // solver.
        if (getParent() instanceof AODConstraintLayout) {
            mVariableResolver = ((AODConstraintLayout)getParent()).mVariableResolver;
        } else {
            mVariableResolver = new KiwiVariableResolver(mSolver, this);
            // The container frame can only be looked up once the resolver exists.
            setupContainerFrame();
        }
    }

    private void measureChildren() {
        int curWidth, curHeight;

        int size = getChildCount();

        for (int i = 0; i < size; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Self-sizing views get a measure spec of 0, that is UNSPECIFIED mode with size 0;
                // every other child is measured at exactly the width and height solved for its
                // frame.
                if (child instanceof AODTextView || child instanceof AODTextLayoutView || child instanceof AODImageView || child instanceof AODConstraintLayout) {
                    // these views size themselves, so they get an unspecified measureSpec
                    child.measure(0, 0);
                } else {
                    curWidth = (int) (getKiwiFrameById(child.getId())).getWidth().getValue();
                    curHeight = (int) (getKiwiFrameById(child.getId())).getHeight().getValue();
                    child.measure(MeasureSpec.makeMeasureSpec(curWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(curHeight, MeasureSpec.EXACTLY));
                }
            }
        }
        // Re-solves after the children have measured themselves, then schedules a layout pass.
        mSolver.updateVariables();
        requestLayout();
    }

    private void setContainerFrameWidthAndHeight(int widthMeasureSpec, int heightMeasureSpec) {
        // fix container size
        try {
            // A dimension with an UNSPECIFIED spec is left to the constraints; for EXACTLY or
            // AT_MOST the spec size is suggested, e.g. EXACTLY 1080 fixes the width at 1080 and
            // AT_MOST 1920 suggests a height of 1920.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                Variable containerWidth = mContainerFrame.getWidth();
                try {
                    // The edit variable is registered only once per solver; later passes only
                    // suggest a new value.
                    if (!mSolver.hasEditVariable(containerWidth)) {
                        mSolver.addEditVariable(containerWidth, Strength.FAKE_REQUIRED);
                    }
                } catch (DuplicateEditVariableException e) {
                    e.printStackTrace();
                } catch (RequiredFailureException e) {
                    e.printStackTrace();
                }
                mSolver.suggestValue(containerWidth, MeasureSpec.getSize(widthMeasureSpec));
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                Variable containerHeight = mContainerFrame.getHeight();
                try {
                    if (!mSolver.hasEditVariable(containerHeight)) {
                        mSolver.addEditVariable(containerHeight, Strength.FAKE_REQUIRED);
                    }
                } catch (DuplicateEditVariableException e) {
                    e.printStackTrace();
                } catch (RequiredFailureException e) {
                    e.printStackTrace();
                }
                mSolver.suggestValue(containerHeight, MeasureSpec.getSize(heightMeasureSpec));
            }
        } catch (UnknownEditVariableException e) {
            e.printStackTrace();
        }
    }

    private void setMeasuredDimensionForConstraintLayout(int widthMeasureSpec, int heightMeasureSpec) {
        mSolver.updateVariables();
        int childHeight;
        int childWidth;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // For AT_MOST or UNSPECIFIED the solved size of this layout's own frame is used, e.g. a
        // frame solved to 800 tall gives a measured height of 800; for EXACTLY the spec size wins.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            childWidth = (int)(getKiwiFrameById(getId()).getWidth().getValue());
        } else {
            childWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            childHeight = (int)(getKiwiFrameById(getId()).getHeight().getValue());
        } else {
            childHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(childWidth, childHeight);
    }

    private void resetKiwi() {
        // Only a nested layout whose constraints already reached the shared solver removes them;
        // the root resets the whole solver below instead.
        if (getParent() instanceof AODConstraintLayout && mHasConstraintsSentToSolver) {
            removeAllConstraintsFromSolver(mKiwiConstraints);
        }
        // The origin must be fixed again on the next measure because the solver may have been
        // reset.
        mIsOriginFixed = false;
        mHasConstraintsSentToSolver = false;
        mConstantConstraints = new HashMap<>();
        mKiwiConstraints = new ArrayList<>();
        // Only the outermost layout resets the shared solver and resolver, since a nested reset
        // would wipe the whole tree's state. For the outermost layout the resolver is created
        // here if it does not exist yet.
        if (!(getParent() instanceof AODConstraintLayout)) {
            mSolver.reset();
            if (mVariableResolver == null) {
                setupVariableResolver();
            } else {
                mVariableResolver.reset();
            }
        }
        // Direct AODTextView children drop their Kiwi measuring data so they measure afresh under
        // the new constraints.
        clearChildTextViewKiwiMeasuringParameters();
    }

    private void clearChildTextViewKiwiMeasuringParameters() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof AODTextView) {
                ((AODTextView) v).resetKiwiMeasuringParameter();
            }
        }
    }

    private void setViewSizeChangeListener(AODViewSizeChangeListener listener) {
        // The listener is registered only when the context is an AODActivity; otherwise the call
        // does nothing.
        if (getContext() instanceof AODActivity) {
            ((AODActivity)getContext()).addViewSizeChangeListenerToList(listener);
        }
    }

    private void setupContainerFrame() {
        // The root's container frame is the frame registered under its own tag, replacing the
        // placeholder created at field initialization.
        mContainerFrame = mVariableResolver.getFrameFromMap(getTag().toString());
    }

    /**
     * Layout params used by generateDefaultLayoutParams, defaulting to fill the parent in both
     * directions.
     */
    private static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Returns an empty string instead of the superclass's debug description.
         */
        @Override
        public String debug(String output) {
            return "";
        }
    }

}
