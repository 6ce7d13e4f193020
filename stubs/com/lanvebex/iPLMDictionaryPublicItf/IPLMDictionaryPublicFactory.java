// Stand-in for the platform's type dictionary factory.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicFactory {

  public IPLMDictionaryPublicItf getDictionary() {
    return new IPLMDictionaryPublicItf();
  }
}
