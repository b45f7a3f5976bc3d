/*
 * Writes an ApiKey.Data as text into a StringBuilder, one field per line, with list items on their
 * own indented lines. Pretty printing wraps the output in a "Data: [" … "]" block and indents
 * every field. A list accessor is also defined that turns out-of-range reads into decode failures.
 */
@file:JvmName("ApiKeyKt")

package io.toxicity.apikey

/**
 * Reports an out-of-range index as IllegalArgumentException, keeping the index error as its cause.
 */
@Throws(IllegalArgumentException::class)
private inline fun List<String>.getOrThrow(index: Int) = try { get(index) } catch (ex: IndexOutOfBoundsException) {
    throw IllegalArgumentException("Failed to decode data", ex)
}

internal fun joinTo(data: ApiKey.Data<*>, builder: StringBuilder, prettyPrint: Boolean): Unit = with(data) {
    val indent: String
    val prefix: String
    // Pretty output indents fields by 4 and items by 8; plain output indents items by 4, so items
    // stay nested under their header.
    if (prettyPrint) {
        indent = "    "
        prefix = "        "
    } else {
        indent = ""
        prefix = "    "
    }
    // The prefix of joinTo covers only the first item; this separator starts each later item on a
    // new, equally indented line.
    val separator = "\n" + prefix
    if (prettyPrint) {
        builder.append("Data: [")
        builder.append('\n')
    }
    builder.append(indent)
    builder.append(ApiKey.Data.KEY_ID)
    builder.append(keyId)
    builder.append('\n')
    builder.append(indent)
    builder.append("uuid: ")
    builder.append(uuid)
    builder.append('\n')
    builder.append(indent)
    builder.append("properties: [")
    // An empty list prints as "properties: []" on one line.
    if (properties.isNotEmpty()) {
        builder.append('\n')
        properties.joinTo(builder, separator = separator, prefix = prefix, transform = ApiKey.Property::encoding)
        builder.append('\n')
        builder.append(indent)
        builder.append(']')
    } else {
        builder.append(']')
    }
    builder.append('\n')
    builder.append(indent)
    builder.append("extras: [")
    if (extras.isNotEmpty()) {
        builder.append('\n')
        extras.joinTo(builder, separator = separator, prefix = prefix)
        builder.append('\n')
        builder.append(indent)
        builder.append(']')
    } else {
        builder.append(']')
    }
    builder.append('\n')
    builder.append(indent)
    builder.append("createdAt: ")
    builder.append(createdAt)
    builder.append('\n')
    builder.append(indent)
    builder.append("expiresAt: ")
    builder.append(expiresAt)
    // Without pretty printing, no newline follows expiresAt.
    if (prettyPrint) {
        builder.append('\n')
        builder.append(']')
    }
}
