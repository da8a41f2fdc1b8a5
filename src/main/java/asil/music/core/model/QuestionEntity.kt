/*
 * A serializable data record for one question, combining text and file fields, three boolean
 * flags, answer models and a string.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding with kotlinx.serialization accepts input that omits
 * any key, and the nullable strings also accept explicit null.
 */
@Serializable
data class QuestionEntity(
    val id: Long = -1,
    val textFa: String? = "",
    val textEn: String? = "",
    val fileUrl: String? = "",
    val detailType: DetailType = DetailType.NONE,
    val isNote: Boolean = false,
    val isRadif: Boolean = false,
    val isOther: Boolean = false,
    val answers: List<AnswerModel> = emptyList(),
    val correct: String = ""
)
