// Stand-in for android-lockpattern's LockPatternView (com.haibison.android.lockpattern, not served by any
// registry): a 3x3 grid the user draws a pattern on. It reports the drawing to its OnPatternListener
// (start, each added cell, cleared, detected) and shows the pattern in the display mode it is given.
package com.haibison.android.lockpattern.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import java.util.ArrayList

class LockPatternView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** How the current pattern is shown. */
    enum class DisplayMode {
        /** The pattern drawn is correct (also the mode while drawing). */
        Correct,
        /** The pattern is being shown to the user (e.g. a stored pattern to redraw). */
        Animate,
        /** The pattern drawn is wrong. */
        Wrong
    }

    /** Callbacks for the drawing of a pattern. */
    interface OnPatternListener {
        /** A new pattern has begun. */
        fun onPatternStart()

        /** The pattern was cleared. */
        fun onPatternCleared()

        /** The user extended the pattern by one cell. */
        fun onPatternCellAdded(pattern: List<Cell>?)

        /** The user finished drawing the pattern. */
        fun onPatternDetected(pattern: List<Cell>?)
    }

    /** One cell of the 3x3 grid. */
    class Cell private constructor(val row: Int, val column: Int) : Parcelable {

        /** 0..8, row by row. */
        val id: Int get() = row * MATRIX_WIDTH + column

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(row)
            dest.writeInt(column)
        }

        override fun equals(other: Any?): Boolean =
            other is Cell && other.row == row && other.column == column

        override fun hashCode(): Int = id

        override fun toString(): String = "(ROW=$row,COL=$column)"

        companion object {
            private val cells = Array(MATRIX_WIDTH) { r -> Array(MATRIX_WIDTH) { c -> Cell(r, c) } }

            /** The cell at row, column (each 0..2). */
            @JvmStatic
            fun of(row: Int, column: Int): Cell {
                require(row in 0 until MATRIX_WIDTH) { "row must be in range 0-2" }
                require(column in 0 until MATRIX_WIDTH) { "column must be in range 0-2" }
                return cells[row][column]
            }

            /** The cell with the given id (0..8). */
            @JvmStatic
            fun of(id: Int): Cell = of(id / MATRIX_WIDTH, id % MATRIX_WIDTH)

            @JvmField
            val CREATOR: Parcelable.Creator<Cell> = object : Parcelable.Creator<Cell> {
                override fun createFromParcel(source: Parcel): Cell = of(source.readInt(), source.readInt())
                override fun newArray(size: Int): Array<Cell?> = arrayOfNulls(size)
            }
        }
    }

    private var listener: OnPatternListener? = null
    private val pattern = ArrayList<Cell>(MATRIX_SIZE)
    private val drawLookup = Array(MATRIX_WIDTH) { BooleanArray(MATRIX_WIDTH) }
    private var displayMode = DisplayMode.Correct
    private var inStealthMode = false
    private var tactileFeedbackEnabled = true
    private var patternInProgress = false
    private var inProgressX = -1f
    private var inProgressY = -1f

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    fun setOnPatternListener(onPatternListener: OnPatternListener?) {
        listener = onPatternListener
    }

    /** A copy of the current pattern. */
    fun getPattern(): List<Cell> = ArrayList(pattern)

    fun getDisplayMode(): DisplayMode = displayMode

    /** Shows the given pattern in the given mode. */
    fun setPattern(mode: DisplayMode, cells: List<Cell>?) {
        pattern.clear()
        clearDrawLookup()
        if (cells != null) {
            pattern.addAll(cells)
            for (cell in cells) drawLookup[cell.row][cell.column] = true
        }
        setDisplayMode(mode)
    }

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        invalidate()
    }

    /** Clears the pattern without telling the listener. */
    fun clearPattern() {
        pattern.clear()
        clearDrawLookup()
        displayMode = DisplayMode.Correct
        patternInProgress = false
        invalidate()
    }

    fun isInStealthMode(): Boolean = inStealthMode

    /** In stealth mode the drawn pattern is not shown. */
    fun setInStealthMode(inStealthMode: Boolean) {
        this.inStealthMode = inStealthMode
        invalidate()
    }

    fun setTactileFeedbackEnabled(tactileFeedbackEnabled: Boolean) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled
    }

    private fun clearDrawLookup() {
        for (row in drawLookup) row.fill(false)
    }

    private val cellWidth: Float get() = (width - paddingLeft - paddingRight) / MATRIX_WIDTH.toFloat()
    private val cellHeight: Float get() = (height - paddingTop - paddingBottom) / MATRIX_WIDTH.toFloat()

    private fun centerX(column: Int): Float = paddingLeft + column * cellWidth + cellWidth / 2f
    private fun centerY(row: Int): Float = paddingTop + row * cellHeight + cellHeight / 2f

    /** The cell whose hit circle holds (x, y), or null. */
    private fun hitCell(x: Float, y: Float): Cell? {
        val w = cellWidth
        val h = cellHeight
        if (w <= 0f || h <= 0f) return null
        val column = ((x - paddingLeft) / w).toInt()
        val row = ((y - paddingTop) / h).toInt()
        if (x < paddingLeft || y < paddingTop || row !in 0 until MATRIX_WIDTH || column !in 0 until MATRIX_WIDTH) return null
        val dx = x - centerX(column)
        val dy = y - centerY(row)
        val radius = minOf(w, h) * HIT_FACTOR / 2f
        return if (dx * dx + dy * dy <= radius * radius) Cell.of(row, column) else null
    }

    /** Adds the cell under (x, y) and any unvisited cell it jumps over, as the real widget does. */
    private fun detectAndAddHit(x: Float, y: Float): Cell? {
        val cell = hitCell(x, y) ?: return null
        if (drawLookup[cell.row][cell.column]) return null
        if (pattern.isNotEmpty()) {
            val last = pattern[pattern.size - 1]
            val dRow = cell.row - last.row
            val dColumn = cell.column - last.column
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                // A straight jump over the middle cell (e.g. 0 -> 2 or 0 -> 8) takes it too.
                val middleRow = last.row + if (Math.abs(dRow) == 2) dRow / 2 else 0
                val middleColumn = last.column + if (Math.abs(dColumn) == 2) dColumn / 2 else 0
                if ((middleRow != last.row || middleColumn != last.column) && !drawLookup[middleRow][middleColumn]) {
                    addCell(Cell.of(middleRow, middleColumn))
                }
            }
        }
        addCell(cell)
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
        return cell
    }

    private fun addCell(cell: Cell) {
        drawLookup[cell.row][cell.column] = true
        pattern.add(cell)
        listener?.onPatternCellAdded(ArrayList(pattern))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pattern.clear()
                clearDrawLookup()
                val hit = detectAndAddHit(event.x, event.y)
                if (hit != null) {
                    patternInProgress = true
                    displayMode = DisplayMode.Correct
                    listener?.onPatternStart()
                } else {
                    patternInProgress = false
                    listener?.onPatternCleared()
                }
                inProgressX = event.x
                inProgressY = event.y
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                moveTo(event.x, event.y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (pattern.isNotEmpty()) {
                    patternInProgress = false
                    listener?.onPatternDetected(ArrayList(pattern))
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (patternInProgress) {
                    patternInProgress = false
                    pattern.clear()
                    clearDrawLookup()
                    displayMode = DisplayMode.Correct
                    listener?.onPatternCleared()
                }
                invalidate()
                return true
            }
        }
        return false
    }

    private fun moveTo(x: Float, y: Float) {
        val hit = detectAndAddHit(x, y)
        if (hit != null && pattern.size == 1) {
            patternInProgress = true
            listener?.onPatternStart()
        }
        inProgressX = x
        inProgressY = y
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square: the smaller of the two offered sizes.
        val w = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val h = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w else minOf(w, h)
        setMeasuredDimension(side, side)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = minOf(cellWidth, cellHeight) / 10f
        if (radius <= 0f) return
        val showPath = !inStealthMode || displayMode == DisplayMode.Wrong
        val color = when (displayMode) {
            DisplayMode.Wrong -> COLOR_WRONG
            DisplayMode.Animate -> COLOR_ANIMATE
            DisplayMode.Correct -> COLOR_CORRECT
        }
        if (showPath && pattern.isNotEmpty()) {
            path.reset()
            for ((i, cell) in pattern.withIndex()) {
                val cx = centerX(cell.column)
                val cy = centerY(cell.row)
                if (i == 0) path.moveTo(cx, cy) else path.lineTo(cx, cy)
            }
            if (patternInProgress) path.lineTo(inProgressX, inProgressY)
            pathPaint.color = color
            pathPaint.alpha = 128
            pathPaint.strokeWidth = radius
            canvas.drawPath(path, pathPaint)
        }
        for (row in 0 until MATRIX_WIDTH) {
            for (column in 0 until MATRIX_WIDTH) {
                val selected = showPath && drawLookup[row][column]
                dotPaint.color = if (selected) color else COLOR_REGULAR
                canvas.drawCircle(centerX(column), centerY(row), if (selected) radius * 1.5f else radius, dotPaint)
            }
        }
    }

    companion object {
        /** Cells per row and column. */
        const val MATRIX_WIDTH = 3
        /** Cells in the grid. */
        const val MATRIX_SIZE = MATRIX_WIDTH * MATRIX_WIDTH
        /** Part of a cell's side that counts as a hit. */
        private const val HIT_FACTOR = 0.6f
        private const val COLOR_REGULAR = Color.GRAY
        private val COLOR_CORRECT = Color.rgb(0x33, 0xb5, 0xe5)
        private val COLOR_ANIMATE = Color.rgb(0x33, 0xb5, 0xe5)
        private val COLOR_WRONG = Color.RED
    }
}
