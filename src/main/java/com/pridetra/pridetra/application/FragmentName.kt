/*
 * Lists named screen identifiers as enum constants; their declaration order fixes each ordinal, so
 * reordering changes any ordinal-based comparison or stored value.
 */
package com.pridetra.pridetra.application

enum class FragmentName {
    VideoList,
    ProductSelection,
    SearchSuggest,
    Search,
    Account,
    CreateAccount,
    Profile,
    Subscribe,
    Downloads,
    Signin,
    VideoCategories,
    VideoDetail,
    SubRequired,
    Contact,
    Vocabulary,
    VocabularyTiles,
    VocabularySettings,
    Assignment,
    VideoListSubscription,
    Dictionary,
    NoConnection,

}
