/*
 * Android Lint layout detector that inspects TableLayout, TableRow and GridLayout elements, plus
 * text and button views that look like sortable column headers, and reports the ten accessibility
 * issues declared in its companion object. Lint calls visitElement for each element whose tag is
 * in getApplicableElements, and visitElement runs one check chosen by tag. Every check reads raw
 * android-namespace attributes with getAttributeNS and treats an empty string as absent. A
 * TableLayout and each of its TableRows are visited separately, so a cell in a later row gets both
 * the row's content check and the table's header-association check. Sort and header words are
 * matched through the private containsAny extension.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Detects accessibility issues in data tables and grid-based layouts.
 * 
 * Checks for:
 * - TableLayout/TableRow with missing accessibility attributes
 * - GridLayout with missing structure information
 * - Data cells missing proper header associations (accessibilityHeading alone is not sufficient)
 */
class DataTableDetector : LayoutDetector() {

    /**
     * All ten issues share the A11Y category, WARNING severity and RESOURCE_FILE_SCOPE, so each is
     * checked per layout file; priority uses lint's 1 to 10 scale, and only the description, grid
     * position and sort state issues are raised to 8.
     */
    companion object {
        /** Issue for tables missing column or row headers */
        val ISSUE_TABLE_MISSING_HEADERS = Issue.create(
            id = "TableMissingHeaders",
            briefDescription = "Data table missing column or row headers",
            explanation = """
                Data tables must have properly identified column and row headers to help screen readers 
                associate data cells with their corresponding headers.
                
                Use android:accessibilityHeading="true" on header cells or provide meaningful 
                contentDescription attributes that identify the cell as a header.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for data cells missing header associations */
        val ISSUE_TABLE_CELL_MISSING_HEADER_ASSOCIATION = Issue.create(
            id = "TableCellMissingHeaderAssociation",
            briefDescription = "Data cell missing header association",
            explanation = """
                Each data cell in a table must correctly associate with its row and column headers 
                in the accessibility label. This allows screen readers to announce the context 
                of each cell's data.
                
                Add contentDescription to data cells that includes the relevant header information.
                Example: "John Smith, Name column, Employee ID 123 row"
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for tables missing overall description */
        val ISSUE_TABLE_MISSING_DESCRIPTION = Issue.create(
            id = "TableMissingDescription",
            briefDescription = "Data table missing overall description",
            explanation = """
                Data tables should have an overall contentDescription that describes the table's 
                purpose and structure to help users understand what data is being presented.
                
                Add android:contentDescription to the TableLayout that describes the table.
                Example: "Employee directory with names, departments, and contact information"
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for empty tables */
        val ISSUE_TABLE_EMPTY = Issue.create(
            id = "TableEmpty",
            briefDescription = "Data table is empty",
            explanation = """
                TableLayout appears to be empty. Data tables must contain rows and columns 
                with proper structure to be accessible.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for tables with empty rows */
        val ISSUE_TABLE_EMPTY_ROW = Issue.create(
            id = "TableEmptyRow",
            briefDescription = "Table row is empty",
            explanation = """
                TableRow is empty. Each row in a data table should contain cells with content 
                to maintain proper table structure for accessibility.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for cells with missing content */
        val ISSUE_TABLE_CELL_MISSING_CONTENT = Issue.create(
            id = "TableCellMissingContent",
            briefDescription = "Table cell missing content",
            explanation = """
                Table cell is missing content or accessibility description. Each cell should 
                have text content or a contentDescription for screen readers.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for GridLayout missing structure */
        val ISSUE_GRID_MISSING_STRUCTURE = Issue.create(
            id = "GridMissingStructure",
            briefDescription = "GridLayout missing table structure",
            explanation = """
                GridLayout used as a data table must specify android:rowCount and android:columnCount 
                to provide proper table structure for accessibility.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for GridLayout cells missing position info */
        val ISSUE_GRID_CELL_MISSING_POSITION = Issue.create(
            id = "GridCellMissingPosition",
            briefDescription = "GridLayout cell missing position",
            explanation = """
                GridLayout cell should specify android:layout_row and android:layout_column 
                for proper table structure and accessibility.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for sortable table headers missing sorted state */
        val ISSUE_SORTABLE_HEADER_MISSING_STATE = Issue.create(
            id = "SortableHeaderMissingState",
            briefDescription = "Sortable header missing sorted state",
            explanation = """
                Sortable table column headers must communicate their sorted state (ascending/descending) 
                to assistive technologies. This is crucial for users to understand the current sort order 
                of the table data.
                
                Add sort state information to the header's contentDescription or stateDescription.
                Example: "Name column, sorted ascending"
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /** Issue for sortable headers missing role indication */
        val ISSUE_SORTABLE_HEADER_MISSING_ROLE = Issue.create(
            id = "SortableHeaderMissingRole",
            briefDescription = "Sortable header missing role indication",
            explanation = """
                Sortable table column headers should indicate their role as a column header to assistive technologies.
                
                Include 'column header' or 'header' in the contentDescription of the header, or use 
                android:accessibilityHeading="true" to programmatically indicate its role.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(DataTableDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Lint calls visitElement only for these tags, matched exactly, so AndroidX and Material views
     * must be listed by their fully qualified class names, as they appear in layout XML. Any view
     * tag added here also needs adding to the isHeaderElement list in isPotentialSortableHeader,
     * or it reaches visitElement but is never checked.
     */
    override fun getApplicableElements() = listOf(
        "TableLayout",
        "TableRow", 
        "GridLayout",
        "TextView",      // For column headers that may be interactive
        "Button",        // Interactive headers
        "ImageButton",   // Alternative interactive headers
        "androidx.appcompat.widget.AppCompatTextView", // AndroidX header components
        "androidx.appcompat.widget.AppCompatButton",   // AndroidX interactive headers
        "androidx.appcompat.widget.AppCompatImageButton", // AndroidX image headers
        "com.google.android.material.textview.MaterialTextView", // Material headers
        "com.google.android.material.button.MaterialButton" // Material interactive headers
    )

    /**
     * The branches are tried in order, and the three container tags are matched by exact name
     * first. Every other listed tag is checked only when isPotentialSortableHeader accepts it, so
     * a plain TextView with no sort wording outside a header row produces no report.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        when {
            element.tagName == "TableLayout" -> checkTableLayout(context, element)
            element.tagName == "TableRow" -> checkTableRow(context, element)
            element.tagName == "GridLayout" -> checkGridLayout(context, element)
            isPotentialSortableHeader(element) -> checkSortableHeaderState(context, element)
        }
    }

    /**
     * Only direct TableRow children count as rows; other children such as a divider View, or rows
     * nested inside a wrapper layout, are ignored by all the table-level checks below.
     */
    private fun checkTableLayout(context: XmlContext, tableElement: Element) {
        val rows = getChildElementsByTag(tableElement, "TableRow")
        
        // Check if table is empty
        if (rows.isEmpty()) {
            // The report is anchored on the table's tag name. A TableLayout whose only child is a
            // LinearLayout counts as empty here.
            context.report(
                ISSUE_TABLE_EMPTY,
                context.getNameLocation(tableElement),
                "TableLayout appears to be empty. Data tables must contain rows and columns with proper structure."
            )
            // Returning early skips the header and description checks, so an empty table gets
            // exactly one report.
            return
        }

        // Check for table headers - look for bold text or header-like content in first row
        val hasHeaders = checkForTableHeaders(rows)
        // Header detection looks only at the first row: one bold, header-worded or heading-marked
        // cell there is enough to satisfy the whole table.
        if (!hasHeaders) {
            context.report(
                ISSUE_TABLE_MISSING_HEADERS,
                context.getNameLocation(tableElement),
                "Data table is missing column or row headers. Use appropriate accessibility attributes to identify header cells."
            )
        }

        // Check if table has accessibility description
        checkTableAccessibility(context, tableElement, rows)
    }

    /**
     * Lint visits each TableRow on its own, whether or not it sits inside a TableLayout, so this
     * runs even for rows that checkTableLayout also walks.
     */
    private fun checkTableRow(context: XmlContext, rowElement: Element) {
        // Every direct element child counts as a cell, whatever its tag.
        val cells = getChildElements(rowElement)
        
        if (cells.isEmpty()) {
            context.report(
                ISSUE_TABLE_EMPTY_ROW,
                context.getNameLocation(rowElement),
                "TableRow is empty. Each row in a data table should contain cells with content."
            )
            // With no cells there is nothing for the per-cell check to inspect, so the method
            // stops after the empty-row report.
            return
        }

        checkRowCellAccessibility(context, rowElement, cells)
    }

    private fun checkGridLayout(context: XmlContext, gridElement: Element) {
        // The standard Android XML namespace URI; getAttributeNS needs it to find attributes
        // written with the android: prefix.
        val android = "http://schemas.android.com/apk/res/android"
        
        val rowCount = gridElement.getAttributeNS(android, "rowCount")
        val columnCount = gridElement.getAttributeNS(android, "columnCount")
        
        // getAttributeNS returns an empty string when the attribute is absent, so missing either
        // count gives one combined report rather than one per attribute.
        if (rowCount.isEmpty() || columnCount.isEmpty()) {
            context.report(
                ISSUE_GRID_MISSING_STRUCTURE,
                context.getNameLocation(gridElement),
                "GridLayout used as data table must specify android:rowCount and android:columnCount for proper accessibility."
            )
        }

        // The cell position check runs even when the structure report fired, so a grid can collect
        // both kinds of warning.
        checkGridAccessibility(context, gridElement)
    }

    /**
     * The empty-list guard keeps tableRows[0] from throwing; checkTableLayout has already returned
     * on empty input, so it only matters for other callers.
     */
    private fun checkForTableHeaders(tableRows: List<Element>): Boolean {
        if (tableRows.isEmpty()) return false
        
        // Check first row for header-like content
        val firstRowCells = getChildElements(tableRows[0])
        // any stops at the first qualifying cell, so later header cells are not examined.
        return firstRowCells.any { cell ->
            isHeaderCell(cell) || hasHeaderAccessibilityAttributes(cell)
        }
    }

    /**
     * A cell counts as a header by visual style or wording alone; the accessibility attributes are
     * tested separately in hasHeaderAccessibilityAttributes.
     */
    private fun isHeaderCell(element: Element): Boolean {
        val android = "http://schemas.android.com/apk/res/android"
        
        // Check if cell has bold text style
        val textStyle = element.getAttributeNS(android, "textStyle")
        // contains rather than equality also accepts combined flag values such as bold|italic.
        if (textStyle.contains("bold")) return true
        
        // Check if cell has header-like text (common patterns)
        val text = element.getAttributeNS(android, "text")
        // The raw attribute value is tested, so a resource reference such as @string/col_total is
        // matched on its resource name and counts through the word total.
        if (text.isNotEmpty() && isHeaderLikeText(text)) return true
        
        return false
    }

    private fun hasHeaderAccessibilityAttributes(element: Element): Boolean {
        val android = "http://schemas.android.com/apk/res/android"
        
        // Check if cell has accessibilityHeading
        val accessibilityHeading = element.getAttributeNS(android, "accessibilityHeading")
        // Only the exact string true counts; a resource or data-binding expression for the heading
        // is not evaluated.
        if (accessibilityHeading == "true") return true
        
        // Check for header indicators in contentDescription
        val contentDescription = element.getAttributeNS(android, "contentDescription").lowercase()
        // These are plain substring tests on the lowercased description, so words such as columns
        // or rows also qualify the cell as a header.
        if (contentDescription.contains("header") || 
            contentDescription.contains("column") || 
            contentDescription.contains("row")) return true
            
        return false
    }

    private fun isHeaderLikeText(text: String): Boolean {
        // Lowercasing and trimming let "  Total Price " become "total price", which then matches
        // the pattern total.
        val normalizedText = text.lowercase().trim()
        
        // Common header patterns - exact matches or contained
        val headerPatterns = listOf(
            "name", "date", "time", "price", "quantity", "total", "status",
            "id", "type", "category", "description", "amount", "value"
        )
        
        // The contains test already covers exact equality, and it is substring-based, so any text
        // that holds one of these words inside it is treated as header-like.
        return headerPatterns.any { pattern ->
            normalizedText == pattern || normalizedText.contains(pattern)
        }
    }

    /**
     * Runs only for non-empty tables, after the header check; it adds at most one description
     * report for the table and one association report per data cell.
     */
    private fun checkTableAccessibility(context: XmlContext, tableElement: Element, rows: List<Element>) {
        val android = "http://schemas.android.com/apk/res/android"
        
        // Check if table has overall content description
        val tableContentDescription = tableElement.getAttributeNS(android, "contentDescription")
        // Any non-empty contentDescription satisfies this check; its wording is not inspected.
        if (tableContentDescription.isEmpty()) {
            context.report(
                ISSUE_TABLE_MISSING_DESCRIPTION,
                context.getNameLocation(tableElement),
                "Data table should have android:contentDescription to describe the table's purpose and structure."
            )
        }

        // Check individual cells for accessibility
        rows.forEachIndexed { rowIndex, row ->
            val cells = getChildElements(row)
            // Cells are every direct element child of the row, so a non-text child in a data row
            // is also held to the association rule.
            cells.forEachIndexed { cellIndex, cell ->
                if (rowIndex > 0) { // Skip header row for data cell checks
                    // The first row is taken as the header row and skipped, matching
                    // checkForTableHeaders, which looks for headers only in that row.
                    checkDataCellAccessibility(context, cell, rowIndex, cellIndex)
                }
            }
        }
    }

    /**
     * Unlike the table-level pass, this covers every row including the header row and only
     * requires some content, not header association.
     */
    private fun checkRowCellAccessibility(context: XmlContext, rowElement: Element, cells: List<Element>) {
        cells.forEach { cell ->
            val android = "http://schemas.android.com/apk/res/android"
            
            val contentDescription = cell.getAttributeNS(android, "contentDescription")
            val hasTextContent = hasTextContent(cell)
            
            // A cell passes when it has either text or a contentDescription; a cell that only has
            // an image or child views and neither attribute is reported.
            if (contentDescription.isEmpty() && !hasTextContent) {
                context.report(
                    ISSUE_TABLE_CELL_MISSING_CONTENT,
                    context.getNameLocation(cell),
                    "Table cell is missing content or accessibility description. Each cell should have text or contentDescription."
                )
            }
        }
    }

    /**
     * Only direct children of the GridLayout are treated as cells, and each one missing a position
     * gets its own report anchored on that child.
     */
    private fun checkGridAccessibility(context: XmlContext, gridElement: Element) {
        val cells = getChildElements(gridElement)
        
        cells.forEach { cell ->
            val android = "http://schemas.android.com/apk/res/android"
            
            // Check if cell has position information
            val row = cell.getAttributeNS(android, "layout_row")
            val column = cell.getAttributeNS(android, "layout_column")
            
            // Either attribute missing triggers the report; the values themselves are not checked
            // against rowCount or columnCount.
            if (row.isEmpty() || column.isEmpty()) {
                context.report(
                    ISSUE_GRID_CELL_MISSING_POSITION,
                    context.getNameLocation(cell),
                    "GridLayout cell should specify android:layout_row and android:layout_column for proper table structure."
                )
            }
        }
    }

    /**
     * Both branches report the same issue with different messages, so a data cell always ends up
     * either passing the header-word test or being reported.
     */
    private fun checkDataCellAccessibility(context: XmlContext, cell: Element, rowIndex: Int, cellIndex: Int) {
        val android = "http://schemas.android.com/apk/res/android"
        
        val contentDescription = cell.getAttributeNS(android, "contentDescription")
        
        // Data cells should have contentDescription that associates 
        // the cell with its headers. accessibilityHeading alone is not sufficient.
        if (contentDescription.isNotEmpty()) {
            // Check if contentDescription includes header context
            if (!contentDescriptionIncludesHeaders(contentDescription)) {
                // A description such as "Ann Smith" has none of the header words and is reported,
                // while "Ann Smith, Name column" passes through the word column.
                context.report(
                    ISSUE_TABLE_CELL_MISSING_HEADER_ASSOCIATION,
                    context.getNameLocation(cell),
                    "Data cell contentDescription should include row and column header information for proper accessibility. Example: 'John Smith, Name column, Employee row'"
                )
            }
        } else {
            // No contentDescription at all
            context.report(
                ISSUE_TABLE_CELL_MISSING_HEADER_ASSOCIATION,
                context.getNameLocation(cell),
                "Data cell is missing contentDescription that associates it with row and column headers. Add contentDescription that includes header context."
            )
        }
    }

    /**
     * Checks if contentDescription includes meaningful header association information
     */
    private fun contentDescriptionIncludesHeaders(contentDescription: String): Boolean {
        // The text is lowercased here because containsAny is called below without ignoreCase.
        val description = contentDescription.lowercase()
        
        // Look for indicators that the description includes header context
        val headerIndicators = listOf(
            "column", "row", "header", "under", "in"
        )
        
        // Words only, so "in" does not match inside "Ann Lin".
        return description.containsAny(headerIndicators)
    }

    /**
     * Only the literal android:text attribute is read; text set from code, or text held in nested
     * child views, is not seen.
     */
    private fun hasTextContent(element: Element): Boolean {
        val android = "http://schemas.android.com/apk/res/android"
        val text = element.getAttributeNS(android, "text")
        return text.isNotEmpty()
    }

    /**
     * childNodes also holds whitespace text and comment nodes, so only ELEMENT_NODE entries are
     * kept, in document order.
     */
    private fun getChildElements(element: Element): List<Element> {
        val children = mutableListOf<Element>()
        val childNodes = element.childNodes
        
        for (i in 0 until childNodes.length) {
            val node = childNodes.item(i)
            if (node.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                // The cast is guarded by the node type test just above it.
                children.add(node as Element)
            }
        }
        
        return children
    }

    /**
     * Filters by exact tag name, so a fully qualified or subclassed row tag does not match
     * TableRow.
     */
    private fun getChildElementsByTag(element: Element, tagName: String): List<Element> {
        return getChildElements(element).filter { it.tagName == tagName }
    }

    /**
     * Determine if an element could be a sortable table column header
     */
    private fun isPotentialSortableHeader(element: Element): Boolean {
        // Called from visitElement to pick sortable-header candidates, and again inside
        // checkSortableHeaderState.
        val tagName = element.tagName
        val android = "http://schemas.android.com/apk/res/android"
        
        // Check if this is a typical header element
        val isHeaderElement = tagName in listOf(
            "TextView", "Button", "ImageButton",
            "androidx.appcompat.widget.AppCompatTextView",
            "androidx.appcompat.widget.AppCompatButton", 
            "androidx.appcompat.widget.AppCompatImageButton",
            "com.google.android.material.textview.MaterialTextView",
            "com.google.android.material.button.MaterialButton"
        )
        
        // Non-header tags leave before any attribute reads or ancestor walking.
        if (!isHeaderElement) return false
        
        // Check for sorting indicators in attributes
        val text = element.getAttributeNS(android, "text")
        // Both text and contentDescription are searched for sort wording, so either attribute can
        // mark the view as sortable.
        val contentDescription = element.getAttributeNS(android, "contentDescription")
        val onClick = element.getAttributeNS(android, "onClick")
        val clickable = element.getAttributeNS(android, "clickable")
        
        // Look for indicators that this is a sortable header
        val sortIndicators = listOf("sort", "order", "ascending", "descending", "asc", "desc", "↑", "↓", "▲", "▼")
        
        // Letter indicators match as whole words, optionally with a suffix, so "Sort by date"
        // matches sort; arrow symbols match anywhere, so "Date ▼" matches through ▼.
        val hasSortText = text.containsAny(sortIndicators, ignoreCase = true) || 
                         contentDescription.containsAny(sortIndicators, ignoreCase = true)
        
        // Any tag containing Button, such as ImageButton or MaterialButton, counts as clickable
        // without an onClick or clickable attribute.
        val isClickable = onClick.isNotEmpty() || clickable == "true" || 
                         tagName.contains("Button")
        
        // Check if it's in a table header context
        val isInTableHeader = isElementInTableHeader(element)
        
        // A view qualifies by sort wording anywhere in the layout, or by being clickable inside a
        // header position; a clickable view elsewhere does not qualify.
        return hasSortText || (isClickable && isInTableHeader)
    }

    /**
     * Check if element is likely a table header
     */
    private fun isElementInTableHeader(element: Element): Boolean {
        val android = "http://schemas.android.com/apk/res/android"
        
        // Walk up the hierarchy to find table context
        var parent = element.parentNode
        // The walk stops at the document node, whose type is not ELEMENT_NODE, so an element with
        // no matching ancestor falls through to false.
        while (parent != null && parent.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
            val parentElement = parent as Element
            val parentTag = parentElement.tagName
            
            // The nearest TableRow ancestor settles the answer when its parent is a TableLayout,
            // and that return happens before the heading test below runs for the row.
            if (parentTag == "TableRow") {
                // Check if this is the first row (header row)
                val tableLayout = parentElement.parentNode
                if (tableLayout != null && tableLayout.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                    val tableElement = tableLayout as Element
                    if (tableElement.tagName == "TableLayout") {
                        val rows = getChildElementsByTag(tableElement, "TableRow")
                        // Identity against the first direct TableRow decides header status: a
                        // button in the second row returns false at once, even if a higher
                        // ancestor carries accessibilityHeading.
                        return rows.isNotEmpty() && rows[0] == parentElement
                    }
                }
            }

            // Check for accessibilityHeading attribute on any ancestor
            val heading = parentElement.getAttributeNS(android, "accessibilityHeading")
            // Any element ancestor marked as a heading makes its descendants header candidates.
            if (heading == "true") return true

            if (parentTag == "GridLayout") {
                // Check if this is in the first row
                val row = element.getAttributeNS(android, "layout_row")
                // The element's own layout_row is read, not the parent's; a missing value counts
                // as row 0, so an unpositioned grid child is treated as a header.
                return row.isEmpty() || row == "0"
            }
            
            parent = parentElement.parentNode
        }
        
        return false
    }

    /**
     * Check if a sortable header communicates its sorted state
     */
    private fun checkSortableHeaderState(context: XmlContext, element: Element) {
        // Reached from visitElement only after isPotentialSortableHeader has accepted the element.
        val android = "http://schemas.android.com/apk/res/android"
        
        // Skip if explicitly marked as not important for accessibility
        val importantForAccessibility = element.getAttributeNS(android, "importantForAccessibility")
        // Views hidden from accessibility services are exempt from both sort-state and role
        // reports.
        if (importantForAccessibility == "no") return
        
        val contentDescription = element.getAttributeNS(android, "contentDescription")
        val text = element.getAttributeNS(android, "text")
        val stateDescription = element.getAttributeNS(android, "stateDescription")
        
        // Check if sort state is communicated through contentDescription or stateDescription
        val allText = "$contentDescription $text $stateDescription".lowercase()
        
        // These are matched as words, so "asc" or "desc" alone is enough, while a header
        // whose text is "Description" does not count as communicating sort state.
        val sortStateIndicators = listOf(
            "ascending", "descending", "asc", "desc", 
            "sorted ascending", "sorted descending",
            "sort ascending", "sort descending",
            "not sorted", "unsorted"
        )
        
        // allText is already lowercase, so containsAny runs case-sensitively. For example, a
        // clickable TextView with text "Name ▲" in a table's first row gives "  name ▲ ", which
        // has no state word, so hasSortState is false.
        val hasSortState = allText.containsAny(sortStateIndicators)
        
        // Look for basic sort indicators that suggest missing state
        val sortRelatedTerms = listOf("sort", "order", "column", "header")
        // These are plain substring tests rather than the word-boundary match used for sort state.
        val hasSortRelatedTerm = sortRelatedTerms.any { term ->
            allText.contains(term)
        }
        
        // If element appears to be sortable but doesn't communicate state
        val isSortable = hasSortRelatedTerm || 
                        element.getAttributeNS(android, "clickable") == "true" ||
                        element.tagName.contains("Button")
        
        // For the "Name ▲" example, isSortable is true through clickable, so the missing-state
        // report fires.
        if (!hasSortState) {
            // Report when it appears sortable or is likely a table header
            if (isSortable || isPotentialSortableHeader(element)) {
                context.report(
                    ISSUE_SORTABLE_HEADER_MISSING_STATE,
                    context.getNameLocation(element),
                    "Sortable table column header must communicate its sorted state to TalkBack users. " +
                    "Add sort state information to android:contentDescription or android:stateDescription."
                )
            }
        }

        // Check for column header role indication if this looks like a sortable header
        val hasRoleInfo = allText.contains("column") || 
                         allText.contains("header") ||
                         allText.contains("button") ||
                         element.getAttributeNS(android, "accessibilityHeading") == "true"

        // The "Name ▲" example has none of the role words and no heading attribute, so it gets
        // this second report as well.
        if (!hasRoleInfo && isPotentialSortableHeader(element)) {
            context.report(
                ISSUE_SORTABLE_HEADER_MISSING_ROLE,
                context.getNameLocation(element),
                "Sortable table column header should indicate its role as a column header. " +
                "Include 'column header' or 'header' in android:contentDescription, or use " +
                "android:accessibilityHeading=\"true\"."
            )
        }
    }

    /**
     * Extension function to check if string contains any of the given words or symbols
     */
    private fun String.containsAny(substrings: List<String>, ignoreCase: Boolean = false): Boolean {
        // Case folding affects letters only; the arrow symbols compare unchanged. A word counts only
        // whole or with -ed, -ing or -able ("Sorted"), so "Border" and "Description" don't count.
        return substrings.any { substring ->
            if (substring.first().isLetter()) {
                // The indicator is spliced into the pattern unescaped, so it must contain only
                // characters that are literal in a regex; for "sort" with ignoreCase,
                // \bsort(ed|ing|able)?\b matches "Sorted" but not "resort". An empty indicator
                // would make first() throw.
                Regex("\\b$substring(ed|ing|able)?\\b", if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())
                    .containsMatchIn(this)
            } else {
                // Symbols such as ▲ or ↓ have no word boundaries around them in ordinary text, so
                // they use a plain substring search instead.
                this.contains(substring, ignoreCase = ignoreCase)
            }
        }
    }
}
