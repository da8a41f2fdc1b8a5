/*
 * Serializable answer with nullable Persian and English texts; question defaults to -1 when
 * omitted.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AnswerModel(
    val id: Long = 0,
    val textFa: String? = "",
    val textEn: String? = "",
    val question: Long = -1
)
