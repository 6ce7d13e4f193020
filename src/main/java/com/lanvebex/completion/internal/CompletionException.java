/*
 * Checked exception that carries a status, a code, a catalog name and message parameters. The
 * second constructor also records a cause. Each value is set once by a constructor and returned as
 * stored.
 */
package com.lanvebex.completion.internal;

public class CompletionException extends Exception {
  private static final long serialVersionUID = -4030116924351581526L;
  private String _status, _code, _catalog ;
  private String[] _params ;
  
  public CompletionException(String status, String code, String catalog, String...params){
    _status = status;
    _code = code;
    _catalog = catalog;
    _params = params;
  }
  
  public CompletionException(Throwable t, String status, String code, String catalog, String...params){
    super(t);
    _status = status;
    _code = code;
    _catalog = catalog;
    _params = params;
  }
  
  public String getStatus(){
    return _status;
  }
  public String getCode(){
    return _code;
  }
  public String getCatalog(){
    return _catalog;
  }
  /**
   * Returns the array the constructor received; when no params were given it is an empty array.
   */
  public String[] getParams(){
    return _params;
  }

  
  
  
}
