package imageoption

/** The image_editor plugin's flip option: mirror horizontally and/or vertically. */
data class FlipOption(val horizontal: Boolean = false, val vertical: Boolean = false)
