package welderio;

/**
 * What a column's values are written to. The order is the order of a column's context menu.
 */
public enum Target {
    ID, TITLE, DESCRIPTION, KEYWORDS, RATING, FLAG, CREATOR, RIGHTS, PRICE, USER_VARIABLE
}
