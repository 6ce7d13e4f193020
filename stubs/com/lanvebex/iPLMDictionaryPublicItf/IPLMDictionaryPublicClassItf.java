// Stand-in for the platform's type dictionary: one class (type) of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicClassItf {

  final String typeName;

  IPLMDictionaryPublicClassItf(String typeName) {
    this.typeName = typeName;
  }
}
