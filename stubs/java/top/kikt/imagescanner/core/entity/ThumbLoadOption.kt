// Stands in for the photo_manager Flutter plugin's thumbnail options (a pub package, not on Maven
// Central): only the size that app.image.ThumbnailLoader reads.
package top.kikt.imagescanner.core.entity

data class ThumbLoadOption(val width: Int, val height: Int)
