package com.obbevel.android.kiwi_android_components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import no.birkett.kiwi.Constraint;
import no.birkett.kiwi.Solver;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.UnsatisfiableConstraintException;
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

  private Constraint add(String constraint) throws Exception {
    Constraint c = KiwiConstraintParser.parseConstraint(constraint, resolver, layout);
    solver.addConstraint(c);
    return c;
  }

  private void suggest(Variable variable, double value) throws Exception {
    if (!solver.hasEditVariable(variable)) solver.addEditVariable(variable, Strength.FAKE_REQUIRED);
    solver.suggestValue(variable, value);
  }

  /** As the constraint layout does: origin pinned, size suggested. */
  private void container(int width, int height) throws Exception {
    if (!solver.hasEditVariable(resolver.getFrameFromMap("root").getWidth())) {
      add("container.left == 0");
      add("container.top == 0");
    }
    suggest(resolver.getFrameFromMap("root").getWidth(), width);
    suggest(resolver.getFrameFromMap("root").getHeight(), height);
  }

  private double value(String view, String attribute) {
    solver.updateVariables();
    return resolver.getFrameFromMap(view).getVariable(attribute).getValue();
  }

  @Test
  public void splashConstraintsPlaceTheViewsAndTheWeakTopsGiveWayToTheBottomBounds() throws Exception {
    assertEquals(1, KiwiParsers.dpToPixel(1));
    for (String c : new String[]{
        "logoImage.top = super.top", "logoImage.left = super.left",
        "logoImage.right = super.right", "logoImage.bottom = super.bottom",
        "errorMessageView.top = super.top + 500 @weak", "errorMessageView.centerX = super.centerX",
        "errorMessageView.width = super.width", "errorMessageView.height = 150",
        "errorMessageView.bottom <= super.bottom",
        "progressBar.top = super.top + 600 @weak", "progressBar.centerX = super.centerX",
        "progressBar.width = 50", "progressBar.height = 50",
        "progressBar.bottom <= super.bottom - 5"}) {
      add(c);
    }
    container(400, 600);
    assertEquals(400, value("logoImage", "width"), 0);
    assertEquals(600, value("logoImage", "bottom"), 0);
    assertEquals(450, value("errorMessageView", "top"), 0);
    assertEquals(175, value("progressBar", "left"), 0);
    assertEquals(545, value("progressBar", "top"), 0);

    container(300, 1000);
    assertEquals(1000, value("logoImage", "height"), 0);
    assertEquals(500, value("errorMessageView", "top"), 0);
    assertEquals(125, value("progressBar", "left"), 0);
    assertEquals(600, value("progressBar", "top"), 0);
  }

  @Test
  public void requiredBeatsStrongBeatsMediumBeatsWeak() throws Exception {
    add("a.left = 10 @weak");
    assertEquals(10, value("a", "left"), 0);
    add("a.left = 20 @medium");
    assertEquals(20, value("a", "left"), 0);
    add("a.left = 30 @strong");
    assertEquals(30, value("a", "left"), 0);
    Constraint required = add("a.left = 40");
    assertEquals(40, value("a", "left"), 0);
    solver.removeConstraint(required);
    assertEquals(30, value("a", "left"), 0);
  }

  @Test
  public void aConflictingRequiredConstraintIsRefusedAndTheSolutionKept() throws Exception {
    add("a.width = 100");
    add("a.right <= b.left");
    add("b.left = 150");
    Constraint conflicting = KiwiConstraintParser.parseConstraint("a.left >= 60", resolver, layout);
    try {
      solver.addConstraint(conflicting);
      fail();
    } catch (UnsatisfiableConstraintException expected) {
    }
    assertFalse(solver.hasConstraint(conflicting));
    assertEquals(100, value("a", "width"), 0);
    add("a.left = 45");
    assertEquals(145, value("a", "right"), 0);
  }

  @Test
  public void marginsAreTheEdgesMovedInByThePadding() throws Exception {
    layout.setPadding(8, 4, 16, 12);
    View box = new View(layout.getContext());
    box.setTag("box");
    box.setPadding(5, 0, 0, 0);
    layout.addView(box);
    container(400, 300);
    add("box.leading = super.leadingMargin");
    add("box.trailing = super.trailingMargin");
    add("box.bottom = super.bottomMargin");
    add("box.height = 20");
    add("label.left = box.leftMargin");
    add("label.width = 10");
    add("label.centerY = box.centerYWithinMargins");
    assertEquals(8, value("box", "left"), 0);
    assertEquals(384, value("box", "right"), 0);
    assertEquals(288, value("box", "bottom"), 0);
    assertEquals(13, value("label", "left"), 0);
    assertEquals(278, value("label", "centerY"), 0);
  }

  @Test
  public void theIntrinsicSizeGivesWayOnlyToStrongerConstraints() throws Exception {
    container(400, 300);
    add("text.top = super.top");
    add("text.height = 20 @weak");
    suggest(resolver.getFrameFromMap("text").getIntrinsicHeight(), 37);
    assertEquals(37, value("text", "bottom"), 0);
    add("text.bottom <= super.top + 30");
    assertEquals(30, value("text", "height"), 0);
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
