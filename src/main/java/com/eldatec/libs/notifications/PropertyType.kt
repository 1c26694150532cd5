/*
 * Lists two properties a notification can set: a text view's text and an image view's resource.
 */
package com.eldatec.libs.notifications

enum class PropertyType {
    TEXT_VIEW_TEXT,
    IMAGE_VIEW_RESOURCE
}
