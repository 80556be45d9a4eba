package app.model

/**
 * One choice of a single-select grid (the theme colour picker): its [color], its [id] (the theme
 * id, equal to its position) and whether it is [selected].
 */
class SelectableItem(val color: Int, val id: Int) {
    var selected = false

    /** The item's position in the picker, which is its id. */
    val index: Int get() = id
}
