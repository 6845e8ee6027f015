package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULocalVariable
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.getParentOfType

/**
 * Reports create() and show() on an AlertDialog.Builder when setTitle or setMessage is found
 * neither in the call chain nor among the calls recorded for the builder's variable. The recorded
 * calls are keyed by simple variable name and kept for one method at a time, so same-named
 * receivers within that method share one entry.
 */
class AlertDetector : Detector(), SourceCodeScanner {
    
    // Track builder variables and their method calls
    private val builderInstances = mutableMapOf<String, MutableSet<String>>()
    // The method whose calls builderInstances holds
    private var currentMethod: PsiElement? = null
    
    companion object {
        val ISSUE_ALERT_MISSING_INFO = Issue.create(
            "MissingAlertTitleOrDescription",
            "Alert missing title or description",
            """
                Alerts must include both a title and description for accessibility.
                Use setTitle() and setMessage() methods on AlertDialog.Builder to provide
                meaningful content for screen readers.
                """,
            Category.A11Y,
            8,
            Severity.WARNING,
            Implementation(
                AlertDetector::class.java,
                Scope.JAVA_FILE_SCOPE
            )
        )
    }
    
    /**
     * These names match on name alone. Whether the receiver is really a dialog builder is checked
     * in visitMethodCall.
     */
    override fun getApplicableMethodNames(): List<String> {
        return listOf("show", "create", "setTitle", "setMessage", "Builder")
    }
    
    /**
     * Lint hands constructor calls only to visitConstructor, for the types named here.
     */
    override fun getApplicableConstructorTypes(): List<String> {
        return listOf("android.app.AlertDialog.Builder", "androidx.appcompat.app.AlertDialog.Builder")
    }

    override fun visitConstructor(context: JavaContext, node: UCallExpression, constructor: PsiMethod) {
        if (isFirstCallInMethod(node)) {
            builderInstances.clear()
        }
        trackBuilderCreation(node)
    }

    override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
        if (isFirstCallInMethod(node)) {
            builderInstances.clear()
        }
        
        val methodName = node.methodName
        
        when (methodName) {
            "Builder" -> {
                if (isAlertDialogBuilderConstructor(node)) {
                    trackBuilderCreation(node)
                }
            }
            "setTitle", "setMessage" -> {
                trackBuilderMethodCall(node)
            }
            "create", "show" -> {
                if (isAlertDialogBuilderCall(node)) {
                    checkAlertDialogBuilder(context, node)
                }
            }
        }
    }
    
    private fun isFirstCallInMethod(node: UCallExpression): Boolean {
        // Lint visits calls in source order, so a call in another method than the last one is the
        // first call of its method.
        val method = node.getParentOfType(UMethod::class.java)?.sourcePsi
        if (method == currentMethod) {
            return false
        }
        currentMethod = method
        return true
    }
    
    /**
     * A Builder call with no receiver, or whose receiver type lacks "AlertDialog", is not treated
     * as a dialog builder.
     */
    private fun isAlertDialogBuilderConstructor(node: UCallExpression): Boolean {
        if (node.methodName == "Builder") {
            val receiverType = node.receiver?.getExpressionType()?.canonicalText
            return receiverType?.contains("AlertDialog") == true
        }
        return false
    }
    
    private fun trackBuilderCreation(node: UCallExpression) {
        // Find variable assignment: val builder = new AlertDialog.Builder(...)
        val builderVar = findAssignedVariable(node)
        // Only a builder stored in a local variable is tracked. Creating it again under the same
        // name resets its recorded calls to none.
        if (builderVar != null) {
            builderInstances[builderVar] = mutableSetOf()
        }
    }
    
    /**
     * setTitle and setMessage are recorded for a named receiver whose type is, or directly extends,
     * a dialog builder. A name first seen here gets an entry, which later makes create() or show()
     * on that name count as a builder call.
     */
    private fun trackBuilderMethodCall(node: UCallExpression) {
        val builderVar = getBuilderVariableName(node)
        val receiverTypes = node.receiverType?.let { listOf(it) + it.superTypes } ?: emptyList()
        if (builderVar != null && receiverTypes.any { it.canonicalText.contains("AlertDialog.Builder") }) {
            if (!builderInstances.containsKey(builderVar)) {
                builderInstances[builderVar] = mutableSetOf()
            }
            node.methodName?.let { builderInstances[builderVar]?.add(it) }
        }
    }
    
    /**
     * Walks every ancestor, so the nearest enclosing local variable gets the name even when the
     * Builder sits deep inside its initializer.
     */
    private fun findAssignedVariable(node: UCallExpression): String? {
        var parent: UElement? = node.uastParent
        while (parent != null) {
            if (parent is ULocalVariable) {
                return parent.name
            }
            parent = parent.uastParent
        }
        return null
    }
    
    /**
     * b.setTitle() gives "b", and a receiver such as holder.b gives "holder.b". Any other receiver,
     * including a call, gives null.
     */
    private fun getBuilderVariableName(node: UCallExpression): String? {
        val receiver = node.receiver
        return when (receiver) {
            is USimpleNameReferenceExpression -> receiver.identifier
            is UQualifiedReferenceExpression -> {
                val qualifier = receiver.receiver
                if (qualifier is USimpleNameReferenceExpression) receiver.asSourceString() else null
            }
            else -> null
        }
    }
    
    private fun isAlertDialogBuilderCall(node: UCallExpression): Boolean {
        // Get the builder variable name and check if it's being tracked
        val builderVar = getBuilderVariableName(node)
        if (builderVar != null && builderInstances.containsKey(builderVar)) {
            return true
        }
        
        // Fallback: check the receiver chain
        var current: UCallExpression? = node
        // This walk is the fallback when the receiver is not a tracked name. Type names match as
        // substrings, so any class whose canonical name contains AlertDialog.Builder qualifies, in
        // any package.
        while (current != null) {
            val receiverType = current.receiverType?.canonicalText
            if (receiverType?.contains("AlertDialog.Builder") == true) {
                return true
            }
            
            // Check if we're calling create/show directly on a Builder constructor result
            if (current.methodName == "Builder") {
                val builderReceiver = current.receiver?.getExpressionType()?.canonicalText
                if (builderReceiver?.contains("AlertDialog") == true) {
                    return true
                }
            }
            
            current = current.receiver as? UCallExpression
        }
        return false
    }
    
    private fun checkAlertDialogBuilder(context: JavaContext, node: UCallExpression) {
        // First try to get methods from the current chain
        val methodCalls = findAllMethodsInBuilderChain(node, context).toMutableSet()
        
        // Add methods from the builder instance if available
        val builderVar = getBuilderVariableName(node)
        // Chain methods and recorded calls are merged, so a title and message set in separate
        // statements on one variable still count.
        if (builderVar != null && builderInstances.containsKey(builderVar)) {
            methodCalls.addAll(builderInstances[builderVar] ?: emptySet())
        }
        
        // Check if both setTitle and setMessage are present
        val hasTitle = methodCalls.contains("setTitle")
        val hasMessage = methodCalls.contains("setMessage")
        
        if (!hasTitle || !hasMessage) {
            val missingItems = when {
                !hasTitle && !hasMessage -> "setTitle and setMessage"
                !hasTitle -> "setTitle"
                else -> "setMessage"
            }
            
            context.report(
                ISSUE_ALERT_MISSING_INFO,
                node,
                context.getLocation(node),
                "AlertDialog should have both setTitle() and setMessage() for accessibility " +
                "(missing: $missingItems)"
            )
        }
    }
    
    private fun findAllMethodsInBuilderChain(terminalNode: UCallExpression, context: JavaContext): Set<String> {
        val methodNames = mutableSetOf<String>()
        
        // Add the terminal method itself
        terminalNode.methodName?.let { methodNames.add(it) }
        
        // Traverse the receiver chain
        var currentReceiver: UExpression? = terminalNode.receiver
        while (currentReceiver != null) {
            when (currentReceiver) {
                is UCallExpression -> {
                    currentReceiver.methodName?.let { methodNames.add(it) }
                    currentReceiver = currentReceiver.receiver
                }
                is UQualifiedReferenceExpression -> {
                    // Handle method calls like builder.setTitle()
                    if (currentReceiver.selector is UCallExpression) {
                        (currentReceiver.selector as UCallExpression).methodName?.let { methodNames.add(it) }
                    }
                    currentReceiver = currentReceiver.receiver
                }
                else -> {
                    // Check if this is a variable reference to a builder
                    val expressionType = currentReceiver.getExpressionType()?.canonicalText
                    if (expressionType?.contains("AlertDialog.Builder") == true) {
                        // This is likely a builder variable, we can't trace it further in this simple implementation
                        if (currentReceiver is UCallExpression) {
                            currentReceiver.methodName?.let { methodNames.add(it) }
                        }
                    }
                    // Any other receiver, such as a variable name, ends the walk. Calls made on
                    // that variable in other statements come only from the recorded map.
                    currentReceiver = null
                }
            }
        }
        
        return methodNames
    }
}
