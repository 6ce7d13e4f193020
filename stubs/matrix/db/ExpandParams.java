// Stand-in for the PLM database server's client API (matrix.db.ExpandParams): how an expansion
// walks from an object (see BusinessObject.getExpansionIterator).
package matrix.db;

import matrix.util.StringList;

public class ExpandParams {

  String _relPattern = "*";
  String _typePattern = "*";
  StringList _busSelects = new StringList();
  StringList _relSelects = new StringList();
  boolean _getTo;
  boolean _getFrom = true;
  short _recurse = 1;
  StringList _fixedPoints = new StringList();
  boolean _derivedTypes = true;
  StringList _filters = new StringList();

  public static ExpandParams getParams() {
    return new ExpandParams();
  }

  public void setRelPattern(String relPattern) {
    _relPattern = relPattern;
  }

  public void setTypePattern(String typePattern) {
    _typePattern = typePattern;
  }

  public void setBusSelects(StringList selects) {
    _busSelects = selects;
  }

  public void setRelSelects(StringList selects) {
    _relSelects = selects;
  }

  public void setGetTo(boolean getTo) {
    _getTo = getTo;
  }

  public void setGetFrom(boolean getFrom) {
    _getFrom = getFrom;
  }

  /** Levels to expand; 0 expands all levels. */
  public void setRecurse(short recurse) {
    _recurse = recurse;
  }

  /** Kept for the caller's sake: the stand-in always returns every related object. */
  public void setLimit(short limit) {
  }

  public void setCheckHidden(boolean checkHidden) {
  }

  public void setPreventDuplicates(boolean preventDuplicates) {
  }

  public void setPageSize(short pageSize) {
  }

  public void setIsList(boolean isList) {
  }

  /** Objects reached but not expanded further. */
  public void setFixedPoints(StringList fixedPoints) {
    _fixedPoints = fixedPoints;
  }

  public void setDerivedTypes(boolean derivedTypes) {
    _derivedTypes = derivedTypes;
  }

  /** Names of configuration filters made in the context (execute program ConfigFilterFactory init). */
  public void setFilters(StringList filters) {
    _filters = filters;
  }
}
