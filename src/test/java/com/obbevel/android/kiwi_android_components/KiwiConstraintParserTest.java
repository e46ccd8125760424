package com.obbevel.android.kiwi_android_components;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import java.util.ArrayList;

import no.birkett.kiwi.Solver;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.Variable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KiwiConstraintParserTest {

  /** A container named "root" that answers the layout constants. */
  private static class Layout extends FrameLayout implements KiwiLayout {
    final ArrayList<String> stored = new ArrayList<>();
    double topGuide;

    Layout() {
      super(RuntimeEnvironment.getApplication());
      setTag("root");
    }

    @Override public KiwiLayout getKiwiContainerView() { return this; }
    @Override public double getConstantValueForTopLayoutGuideLength() { return topGuide; }
    @Override public double getConstantValueForBottomLayoutGuideLength() { return 0; }
    @Override public void storeConstantConstraints(String name, KiwiConstraintMappingStructure s) {
      stored.add(name + ": " + s.getStringConstraint());
    }
  }

  private Layout layout;
  private Solver solver;
  private KiwiVariableResolver resolver;

  @Before
  public void setUp() {
    layout = new Layout();
    solver = new Solver();
    resolver = new KiwiVariableResolver(solver, layout);
  }

  private void add(String constraint) throws Exception {
    solver.addConstraint(KiwiConstraintParser.parseConstraint(constraint, resolver, layout));
  }

  private void suggest(Variable variable, double value) throws Exception {
    solver.addEditVariable(variable, Strength.FAKE_REQUIRED);
    solver.suggestValue(variable, value);
  }

  /** As the constraint layout does: origin pinned, size suggested. */
  private void container(int width, int height) throws Exception {
    add("container.left == 0");
    add("container.top == 0");
    suggest(resolver.getFrameFromMap("root").getWidth(), width);
    suggest(resolver.getFrameFromMap("root").getHeight(), height);
  }

  private double value(String view, String attribute) {
    solver.updateVariables();
    return resolver.getFrameFromMap(view).getVariable(attribute).getValue();
  }

  @Test
  public void theTopLayoutGuideIsReadFromTheLayoutAndItsConstraintKept() throws Exception {
    layout.topGuide = 56;
    add("bar.top = super.top + topLayoutGuideLength");
    container(400, 300);
    assertEquals(56, value("bar", "top"), 0);
    assertEquals("[topLayoutGuideLength: bar.top = super.top + topLayoutGuideLength]", layout.stored.toString());
  }

  @Test
  public void aCachedExpressionIsBuiltAgainForAnotherLayout() throws Exception {
    add("a.left = super.left + 5");
    setUp();
    container(400, 300);
    add("a.left = super.left + 5");
    assertEquals(5, value("a", "left"), 0);
  }
}
