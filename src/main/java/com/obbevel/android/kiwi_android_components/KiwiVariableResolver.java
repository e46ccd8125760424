package com.obbevel.android.kiwi_android_components;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import no.birkett.kiwi.Expression;
import no.birkett.kiwi.Solver;
import no.birkett.kiwi.Variable;

/**
 *  KiwiVariableResolver
 *  - variable map:
 *    {
 *      [VIEW_NAME]: {
 *          left: Variable,
 *          right: Variable,
 *          top: Variable,
 *          bottom:,
 *          ...etc
 *      }
 *    }
 *
 *  - resolves variables for use in constraint expressions
 */
public class KiwiVariableResolver {

    // map that holds the KiwiFrame for each view by namespace
    private HashMap<String , KiwiFrame> kiwiFrameMap = new HashMap<String, KiwiFrame>();
    private Solver solver;
    /**
     * Held weakly, so container.get() returns null once the view has been collected.
     */
    private WeakReference<View> container;


    public KiwiVariableResolver(Solver solver, View container) {
        this.solver = solver;
        this.container = new WeakReference<View>(container);
    }


    // resolves and returns variable
    public Variable resolveVariable(String variableString, View superView) {
        // Only "namespace.attribute" with exactly one dot is resolved directly.
        // "topLayoutGuideLength" and "bottomLayoutGuideLength" are retried as "container." plus
        // the name. Anything else, such as "a.b.c", throws.
        String[] variables = variableString.split("\\.");
        KiwiFrame kiwiFrame;
        Variable kiwiVariable;

        if (variables.length == 2) {
            // regular namespace.type variable
            String namespace = variables[0];
            // "container", "super" and "self" are redirected to superView's own frame only when
            // the container is a KiwiLayout; otherwise they stay literal namespaces. A superView
            // that is not a KiwiAndroidView must carry a tag for this.
            String type = variables[1];

            // handle kiwi synonyms for container view
            if ((namespace.equals("container") || namespace.equals("super") || namespace.equals("self")) && container.get() instanceof KiwiLayout){
                // we are currently constraining the view inside the view layout
                // so we'll grab the left, right, top, and bottom variables from within
                // the container instead of the constraints to the outside container
                if (superView instanceof KiwiAndroidView) {
                    namespace = ((KiwiAndroidView) superView).getViewNameForKiwi();
                } else {
                    // try using tag
                    namespace = superView.getTag().toString();
                }
            }

            // grab the frame for the view
            kiwiFrame = getFrameFromMap(namespace);
            kiwiVariable = getVariableFromKiwiFrame(kiwiFrame, type);
        } else {

            // constant string like "topLayoutGuideLength" or "bottomLayoutGuideLength"
            if (variableString.equals("topLayoutGuideLength") || variableString.equals("bottomLayoutGuideLength")) {

                // The retried string has exactly one dot, so this call takes the two-part branch
                // and cannot recurse again.
                kiwiVariable = resolveVariable("container." + variableString, superView);
            } else {
                throw new RuntimeException("can't resolve variable");
            }
        }

        return kiwiVariable;
    }

    // returns expression if variableName actually refers to a constant number instead of a variable
    public Expression resolveConstant(String variableName) {

        // Returns null for anything Double.parseDouble rejects, and callers read null as "not a
        // number".
        Expression constant = null;
        try {
            // try parsing the name as a double
            double constantValue = Double.parseDouble(variableName);

            constant = new Expression(constantValue);

        } catch (NumberFormatException e) {

            // not a constant number but a variable name
        }

        return constant;
    }

    /**
     * Each namespace gets one frame, created on first lookup and then cached. Padding is read only
     * at creation, so a later padding change reaches a frame only after reset() drops it.
     */
    public KiwiFrame getFrameFromMap(String namespace) {

        KiwiFrame kiwiFrame;

        // see if view map exists
        if (kiwiFrameMap.containsKey(namespace)) {
            // it does so we'll retrieve it
            kiwiFrame = kiwiFrameMap.get(namespace);

        } else {
            // we need to construct the frame and the variables defined in the frame
            kiwiFrame = new KiwiFrame(solver);

            updatePaddingToFrame(kiwiFrame, namespace);

            kiwiFrameMap.put(namespace, kiwiFrame);
        }

        return kiwiFrame;
    }

    /**
     * Update padding to a kiwi frame
     * @param kiwiFrame the kiwi frame to update padding values to
     * @param namespace the name of the view to get padding values from
     */
    private void updatePaddingToFrame(KiwiFrame kiwiFrame, String namespace){

        // A null or empty namespace gets a frame with default padding.
        if (namespace == null || namespace.equals("")) return;

        View view = null;
        if (container.get() != null) {
            // if we have a container we can retrieve the constraint view quite easily
            view = container.get().findViewWithTag(namespace);
        }

        // When no view carries the tag, the frame keeps its default padding.
        if (view != null) {

            // pass padding values to frame
            if (view instanceof KiwiAndroidView) {
                // KiwiAndroidView
                double[] paddingValues = ((KiwiAndroidView) view).getViewPaddingForKiwi();

                // A KiwiAndroidView must supply exactly four values, in the same left, top, right,
                // bottom order used below.
                if (paddingValues != null && paddingValues.length == 4)
                    kiwiFrame.setPaddingValues(paddingValues);
                else
                    throw new RuntimeException("invalid padding values provided by KiwiAndroidViewImpl: " + namespace);
            } else {
                double[] paddingValues = new double[]{
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        view.getPaddingBottom()
                };

                // we'll pass the default padding values
                kiwiFrame.setPaddingValues(paddingValues);
            }
        }
    }

    private Variable getVariableFromKiwiFrame(KiwiFrame kiwiFrame, String type) {
        return kiwiFrame.getVariable(type);
    }

    // Reset all internal data
    public void reset() {
        // Keeps only the container's frame, and the same KiwiFrame object is reset in place. Every
        // other frame is dropped and rebuilt with fresh padding on its next lookup. The container
        // must still exist when this runs.
        KiwiFrame containerFrame = null;
        String containerViewName;

        if (container.get() instanceof KiwiAndroidView) {
            containerViewName = ((KiwiAndroidView) container.get()).getViewNameForKiwi();
        }
        else {
            containerViewName = container.get().getTag().toString();
        }


        for (Map.Entry<String, KiwiFrame> item: kiwiFrameMap.entrySet()){
            if (item.getKey().equals(containerViewName)) {
                containerFrame = item.getValue();
                break;
            }
        }

        kiwiFrameMap.clear();
        if (containerFrame != null) {
            // add container frame back into frame map
            kiwiFrameMap.put(containerViewName, containerFrame);

            // reset the container frame's values
            containerFrame.reset();
        }
    }
}
