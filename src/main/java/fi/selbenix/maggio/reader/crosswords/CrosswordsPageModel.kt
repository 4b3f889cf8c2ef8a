package fi.selbenix.maggio.reader.crosswords

/**
 * The crosswords of one page.
 */
class CrosswordsPageModel(val crosswords: List<CrosswordsModel>)
