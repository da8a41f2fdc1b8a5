/*
 * Kinds of product, where NONE is ProductEntity's default type.
 */
package asil.music.core.model

enum class ProductType {
    NONE, TERMS, INSTRUMENT, COACH
}
