package expression;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;

/**
 * Evaluates an arithmetic expression such as a map's "x*0.02" with its variables set.
 */
public class ExpressionEvaluator {
    private final Expression expression;

    public ExpressionEvaluator(String expression) {
        this.expression = new Expression(expression);
    }

    public ExpressionEvaluator setVariable(String name, BigDecimal value) {
        expression.setVariable(name, value);
        return this;
    }

    public BigDecimal evaluate() {
        return expression.eval();
    }
}
