package com.eldatec.libs.notifications

/**
 * A notification shown with the game's own layout (remoteViewId in packageName), its views filled
 * from the properties.
 */
class CustomNotification(
    val packageName: String?,
    val remoteViewId: Int,
    val properties: List<Property> = emptyList()
) {
    fun hasRequiredElements(): Boolean = !packageName.isNullOrEmpty() && remoteViewId != 0

    /** data: the text for TEXT_VIEW_TEXT, the drawable id for IMAGE_VIEW_RESOURCE. */
    class Property(val viewId: Int, val type: PropertyType, val data: Any?)
}
