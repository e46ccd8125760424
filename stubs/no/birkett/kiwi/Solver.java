/*
 * Answers the same calls as kiwi's Solver for constraints, edit variables, suggested values and
 * updating variables; the places where its results part from kiwi's are marked below.
 */
package no.birkett.kiwi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Stand-in for the kiwi constraint solver (own code): an incremental simplex in the Cassowary
 * manner. Each constraint becomes a row "basic symbol = constant + sum of coefficient * parameter"
 * in which every parameter stands at zero, so a variable's value is its row's constant (zero when
 * it has no row). An inequality gets a slack symbol, a constraint weaker than REQUIRED gets error
 * symbols whose weighted sum the solver keeps at its minimum, and an edit variable is a soft
 * equality "variable = suggested value" whose suggestions shift row constants and are then
 * repaired by dual simplex pivots. Slack, error and artificial symbols never go below zero.
 * Removing a constraint rebuilds the rows from the constraints left, on the next call that
 * needs them.
 */
public class Solver {

    private static final double EPSILON = 1.0e-8;

    private static final int EXTERNAL = 0;
    private static final int SLACK = 1;
    private static final int ERROR = 2;
    private static final int ARTIFICIAL = 3;

    private static final class Symbol {
        final int id;
        final int kind;

        Symbol(int id, int kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    private static final class Row {
        double constant;
        final LinkedHashMap<Symbol, Double> cells = new LinkedHashMap<>();

        Row(double constant) {
            this.constant = constant;
        }

        Row copy() {
            Row row = new Row(constant);
            row.cells.putAll(cells);
            return row;
        }

        void add(Symbol symbol, double coefficient) {
            Double old = cells.get(symbol);
            double sum = (old == null ? 0.0 : old) + coefficient;
            // weights up to 1e8 leave rounding noise where large terms cancel
            if (Math.abs(sum) < EPSILON || Math.abs(sum) < 1.0e-10 * Math.abs(coefficient)) {
                cells.remove(symbol);
            } else {
                cells.put(symbol, sum);
            }
        }

        void add(Row row, double factor) {
            constant += factor * row.constant;
            for (Map.Entry<Symbol, Double> cell : row.cells.entrySet()) {
                add(cell.getKey(), factor * cell.getValue());
            }
        }

        void scale(double factor) {
            constant *= factor;
            for (Map.Entry<Symbol, Double> cell : cells.entrySet()) {
                cell.setValue(cell.getValue() * factor);
            }
        }

        /** Turns "0 = this row" into "symbol = the rest". */
        void solveFor(Symbol symbol) {
            scale(-1.0 / cells.remove(symbol));
        }

        /** Replaces symbol by its definition. */
        void substitute(Symbol symbol, Row definition) {
            Double coefficient = cells.remove(symbol);
            if (coefficient != null) {
                add(definition, coefficient);
            }
        }
    }

    private static final class Edit {
        final double strength;
        double value;
        Symbol plus;

        Edit(double strength, double value) {
            this.strength = strength;
            this.value = value;
        }
    }

    private final LinkedHashSet<Constraint> constraints = new LinkedHashSet<>();
    private final LinkedHashMap<Variable, Edit> edits = new LinkedHashMap<>();
    private final HashMap<Variable, Symbol> symbols = new HashMap<>();
    private final LinkedHashMap<Symbol, Row> rows = new LinkedHashMap<>();
    private Row objective = new Row(0.0);
    private Row artificialObjective;
    private boolean stale;
    private int nextId;

    public void addConstraint(Constraint constraint)
            throws DuplicateConstraintException, UnsatisfiableConstraintException {
        if (constraints.contains(constraint)) {
            throw new DuplicateConstraintException();
        }
        rebuildIfStale();
        try {
            insert(constraint.expression, constraint.operator, constraint.strength);
        } catch (UnsatisfiableConstraintException e) {
            // the failed attempt may have pivoted and left rows behind: start again without it
            stale = true;
            throw e;
        }
        constraints.add(constraint);
    }

    public void removeConstraint(Constraint constraint) throws UnknownConstraintException {
        if (!constraints.remove(constraint)) {
            throw new UnknownConstraintException();
        }
        stale = true;
    }

    public boolean hasConstraint(Constraint constraint) {
        return constraints.contains(constraint);
    }

    public void addEditVariable(Variable variable, double strength)
            throws DuplicateEditVariableException, RequiredFailureException {
        if (edits.containsKey(variable)) {
            throw new DuplicateEditVariableException();
        }
        if (strength >= Strength.REQUIRED) {
            throw new RequiredFailureException();
        }
        rebuildIfStale();
        // Kiwi starts an edit variable's target at zero until a value is suggested, but this stub
        // starts it at the variable's current value, so adding the edit does not pull the variable
        // toward zero.
        Edit edit = new Edit(strength, variable.value);
        insertEdit(variable, edit);
        edits.put(variable, edit);
    }

    public boolean hasEditVariable(Variable variable) {
        return edits.containsKey(variable);
    }

    public void suggestValue(Variable variable, double value) throws UnknownEditVariableException {
        Edit edit = edits.get(variable);
        if (edit == null) {
            throw new UnknownEditVariableException();
        }
        rebuildIfStale();
        double delta = value - edit.value;
        edit.value = value;
        // The edit row reads "variable - value - plus + minus = 0". Moving the value by delta is
        // the same as reading the old plus as "new plus + delta" in every row.
        Row row = rows.get(edit.plus);
        if (row != null) {
            row.constant -= delta;
        } else {
            for (Row other : rows.values()) {
                Double coefficient = other.cells.get(edit.plus);
                if (coefficient != null) {
                    other.constant += coefficient * delta;
                }
            }
        }
        dualOptimize();
    }

    public void updateVariables() {
        rebuildIfStale();
        for (Map.Entry<Variable, Symbol> entry : symbols.entrySet()) {
            Row row = rows.get(entry.getValue());
            double value = row == null ? 0.0 : row.constant;
            // drop rounding noise, so that 544.9999999 is not cut to 544 by an int cast
            entry.getKey().value = Math.abs(value - Math.rint(value)) < 1.0e-6 ? Math.rint(value) : value;
        }
    }

    public void reset() {
        constraints.clear();
        edits.clear();
        clearRows();
    }

    //////////////// HELPERS ////////////////

    private void clearRows() {
        symbols.clear();
        rows.clear();
        objective = new Row(0.0);
        stale = false;
    }

    private void rebuildIfStale() {
        if (!stale) {
            return;
        }
        clearRows();
        try {
            for (Constraint constraint : constraints) {
                insert(constraint.expression, constraint.operator, constraint.strength);
            }
        } catch (UnsatisfiableConstraintException e) {
            // every one of them was accepted together before
            throw new IllegalStateException(e);
        }
        for (Map.Entry<Variable, Edit> entry : edits.entrySet()) {
            insertEdit(entry.getKey(), entry.getValue());
        }
    }

    private void insertEdit(Variable variable, Edit edit) {
        Expression expression = Symbolics.subtract(new Expression(new Term(variable)), new Expression(edit.value));
        try {
            edit.plus = insert(expression, RelationalOperator.OP_EQ, edit.strength);
        } catch (UnsatisfiableConstraintException e) {
            // a soft equality can always be added
            throw new IllegalStateException(e);
        }
    }

    private Symbol newSymbol(int kind) {
        return new Symbol(nextId++, kind);
    }

    /**
     * Adds "expression operator 0" and re-optimises; for a soft equality, returns the error
     * symbol that grows with the expression.
     */
    private Symbol insert(Expression expression, RelationalOperator operator, double strength)
            throws UnsatisfiableConstraintException {
        Row row = new Row(expression.constant);
        for (Term term : expression.terms) {
            Symbol symbol = symbols.get(term.variable);
            if (symbol == null) {
                symbol = newSymbol(EXTERNAL);
                symbols.put(term.variable, symbol);
            }
            Row definition = rows.get(symbol);
            if (definition != null) {
                row.add(definition, term.coefficient);
            } else {
                row.add(symbol, term.coefficient);
            }
        }

        int firstNew = nextId;
        boolean required = strength >= Strength.REQUIRED;
        Symbol plus = null;
        if (operator != RelationalOperator.OP_EQ) {
            // expression <= 0 becomes expression + slack - error = 0, >= the same with signs turned
            double sign = operator == RelationalOperator.OP_LE ? 1.0 : -1.0;
            row.add(newSymbol(SLACK), sign);
            if (!required) {
                Symbol error = newSymbol(ERROR);
                row.add(error, -sign);
                objective.add(error, strength);
            }
        } else if (!required) {
            // expression = plus - minus
            plus = newSymbol(ERROR);
            Symbol minus = newSymbol(ERROR);
            row.add(plus, -1.0);
            row.add(minus, 1.0);
            objective.add(plus, strength);
            objective.add(minus, strength);
        }

        // Solve the row for a variable if it has one; otherwise for a new slack or error symbol
        // that can take the row's constant at a value of zero or more.
        Symbol subject = null;
        for (Symbol symbol : row.cells.keySet()) {
            if (symbol.kind == EXTERNAL) {
                subject = symbol;
                break;
            }
        }
        if (subject == null) {
            if (row.constant < 0.0) {
                row.scale(-1.0);
            }
            for (Map.Entry<Symbol, Double> cell : row.cells.entrySet()) {
                if (cell.getKey().id >= firstNew && cell.getValue() < 0.0) {
                    subject = cell.getKey();
                    break;
                }
            }
        }

        if (subject != null) {
            row.solveFor(subject);
            substitute(subject, row);
            rows.put(subject, row);
        } else if (row.cells.isEmpty()) {
            if (Math.abs(row.constant) > EPSILON) {
                throw new UnsatisfiableConstraintException();
            }
        } else if (!insertWithArtificial(row)) {
            throw new UnsatisfiableConstraintException();
        }
        optimize(objective);
        return plus;
    }

    /**
     * Phase one for a row no symbol of which can be made basic directly: an artificial symbol
     * equal to the row is driven to zero. Returns false when it cannot be.
     */
    private boolean insertWithArtificial(Row row) {
        Symbol artificial = newSymbol(ARTIFICIAL);
        rows.put(artificial, row.copy());
        artificialObjective = row.copy();
        optimize(artificialObjective);
        boolean satisfied = Math.abs(artificialObjective.constant) < EPSILON;
        artificialObjective = null;

        Row artificialRow = rows.remove(artificial);
        if (artificialRow != null && satisfied && !artificialRow.cells.isEmpty()) {
            // still basic at zero: pivot it out for any of its parameters
            Symbol entering = artificialRow.cells.keySet().iterator().next();
            artificialRow.add(artificial, -1.0);
            artificialRow.solveFor(entering);
            substitute(entering, artificialRow);
            rows.put(entering, artificialRow);
        }
        // the artificial symbol stays at zero from now on
        for (Row other : rows.values()) {
            other.cells.remove(artificial);
        }
        objective.cells.remove(artificial);
        return satisfied;
    }

    private void substitute(Symbol symbol, Row definition) {
        for (Row row : rows.values()) {
            row.substitute(symbol, definition);
        }
        objective.substitute(symbol, definition);
        if (artificialObjective != null) {
            artificialObjective.substitute(symbol, definition);
        }
    }

    private void pivot(Symbol leaving, Symbol entering) {
        Row row = rows.remove(leaving);
        row.add(leaving, -1.0);
        row.solveFor(entering);
        substitute(entering, row);
        rows.put(entering, row);
    }

    /**
     * Primal simplex: while some parameter lowers the objective, raise it as far as the rows of
     * symbols that must stay at zero or more allow. Lowest ids win ties, so no cycle can form.
     */
    private void optimize(Row goal) {
        while (true) {
            Symbol entering = null;
            for (Map.Entry<Symbol, Double> cell : goal.cells.entrySet()) {
                if (cell.getValue() < -EPSILON && cell.getKey().kind != EXTERNAL
                        && (entering == null || cell.getKey().id < entering.id)) {
                    entering = cell.getKey();
                }
            }
            if (entering == null) {
                return;
            }
            Symbol leaving = null;
            double bound = Double.POSITIVE_INFINITY;
            for (Map.Entry<Symbol, Row> entry : rows.entrySet()) {
                Double coefficient = entry.getValue().cells.get(entering);
                if (entry.getKey().kind == EXTERNAL || coefficient == null || coefficient >= 0.0) {
                    continue;
                }
                double ratio = -entry.getValue().constant / coefficient;
                if (ratio < bound - EPSILON || (ratio <= bound + EPSILON && entry.getKey().id < leaving.id)) {
                    bound = ratio;
                    leaving = entry.getKey();
                }
            }
            // Kiwi throws an internal solver error when no row limits the entering symbol, but
            // this stub drops that objective cell and goes on.
            if (leaving == null) {
                // the objective, a sum of errors, has a lower bound: this coefficient is noise
                goal.cells.remove(entering);
                continue;
            }
            pivot(leaving, entering);
        }
    }

    /**
     * Dual simplex after suggested values moved row constants: while a symbol that must stay at
     * zero or more is below zero, pivot it out for the parameter that costs the objective least.
     */
    private void dualOptimize() {
        while (true) {
            Symbol leaving = null;
            for (Map.Entry<Symbol, Row> entry : rows.entrySet()) {
                if (entry.getKey().kind != EXTERNAL && entry.getValue().constant < -EPSILON
                        && (leaving == null || entry.getKey().id < leaving.id)) {
                    leaving = entry.getKey();
                }
            }
            if (leaving == null) {
                return;
            }
            Symbol entering = null;
            double bound = Double.POSITIVE_INFINITY;
            for (Map.Entry<Symbol, Double> cell : rows.get(leaving).cells.entrySet()) {
                if (cell.getValue() <= EPSILON || cell.getKey().kind == EXTERNAL) {
                    continue;
                }
                Double cost = objective.cells.get(cell.getKey());
                double ratio = (cost == null ? 0.0 : cost) / cell.getValue();
                if (ratio < bound - EPSILON || (ratio <= bound + EPSILON && cell.getKey().id < entering.id)) {
                    bound = ratio;
                    entering = cell.getKey();
                }
            }
            if (entering == null) {
                // Kiwi reports this case with its own InternalSolverError, but this stub throws
                // IllegalStateException instead.
                throw new IllegalStateException("the suggested values cannot be met");
            }
            pivot(leaving, entering);
        }
    }
}
