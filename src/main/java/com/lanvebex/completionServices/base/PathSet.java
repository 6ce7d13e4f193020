/*
 * Holds serialized paths as byte arrays, keeping the caller's list by reference, and lets callers
 * count, merge, map or iterate them.
 */
package com.lanvebex.completionServices.base;

import java.util.ArrayList;
import java.util.List;

public class PathSet {
  List<byte[]> _paths;

  public PathSet(List<byte[]> paths) {
    _paths = paths;
  }

  public int size() {
    return _paths.size();
  }

  public boolean isEmpty() {
    return _paths.isEmpty();
  }

  /**
   * Appends into this set's own list and returns this; other's list is not changed.
   */
  public PathSet merge(PathSet other) {
    _paths.addAll(other._paths);
    return this;
  }

  public <T> List<T> map(Function<byte[],T> mapper) {
    List<T> newList = new ArrayList<>(_paths.size());
    for (byte[] path :  _paths){
      newList.add(mapper.apply(path));
    }
    return newList;
  }

  public void forEach(Consumer<byte[]> c) {
    for (byte[] path :  _paths){
      c.accept(path);
    }
  }
}
