/*
 * Declares three bundle constants, with no parsing or other behaviour attached.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class IssueBundle {
    CYC,
    BIB,
    CYSE
}
