// Stand-in for the host's IExpressionTreeVisitor: walks the nodes of a compiled expression (column references included).
package com.garnolor.dqc.expressions.model.util;

/**
 * Visitor of a compiled expression tree: each node is visited before and after its children.
 */
public interface IExpressionTreeVisitor {

    void visitPreorder(IGeneralExpression expression);

    void visitPostorder(IGeneralExpression expression);
}
