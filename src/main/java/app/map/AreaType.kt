package app.map

/**
 * Style of one area type from the AreaTypes table: border and fill colour, border width, the
 * map scale range it is drawn in, and whether the user shows it.
 */
class AreaType(
    val id: Int,
    val name: String,
    val borderColor: Int,
    val fillColor: Int,
    val borderWidth: Float,
    val minScale: Int,
    val maxScale: Int,
    var isShow: Boolean
)
