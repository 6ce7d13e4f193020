// Stand-in for the platform's configuration services (ConfigServicesToolbox), with an own plain
// compiled form, all upper-case hex of bytes:
//   filter:      "flt" 0x01 0x00 VIEW then the text "options=A,B;models=M1,M2"  (VIEW: 0x00 source,
//                0x01 current, 0x02 projected), so it starts with 666C74 and its view is at chars 10-11
//   effectivity: "eff" then the text "options=A,B"  (starts with 656666)
// An instance is valid for a filter when its effectivity names one of the filter's options. A
// model's rule (its composition binary) is plain text "A=>B,C": a filter that holds A gets B and C.
package com.lanvebex.vplm.config.appservices.interfaces;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigServicesToolbox {

  static final String FILTER_PREFIX = "666C74";
  static final String EFFECTIVITY_PREFIX = "656666";
  static final String HAS_EFFECTIVITY = "attribute[PLMInstance.V_hasConfigEffectivity]";
  static final String EFFECTIVITY = "attribute[PLMInstance.V_EffectivityCompiledForm]";

  private static final IConfigExpressionServices EXPRESSION_SERVICES = compiledForm -> compiledForm == null
      ? IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_UNKNOWN
      : compiledForm.startsWith(FILTER_PREFIX) && decode(compiledForm) != null ? IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_FILTER
      : compiledForm.startsWith(EFFECTIVITY_PREFIX) && decode(compiledForm) != null ? IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_EFFECTIVITY
      : IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_UNKNOWN;

  public static IConfigExpressionServices getExpressionServices(String xsdPath) {
    return EXPRESSION_SERVICES;
  }

  public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(String xsdPath) {
    return (filter, effectivity, filterView, effectivityView) -> intersects(filter, effectivity);
  }

  public static IConfigFilteringServices getFilteringServices() {
    return new IConfigFilteringServices() {
      @Override
      public String[] extractFilterContextUUID(String filter) {
        return field(filter, "models").toArray(new String[0]);
      }

      @Override
      public String prepareFilterForContext(String filter, DictionaryData[] dictionaries, boolean unused) {
        Set<String> options = field(filter, "options");
        for (DictionaryData dictionary : dictionaries) {
          for (String rule : dictionary == null || dictionary.rules == null ? new String[0] : dictionary.rules) {
            String[] sides = rule.split("=>");
            if (sides.length == 2 && options.contains(sides[0].trim())) {
              options.addAll(Arrays.asList(sides[1].trim().split(",")));
            }
          }
        }
        return filter(options, field(filter, "models"), decode(filter)[5]);
      }
    };
  }

  private static String filter(Set<String> options, Set<String> models, byte view) {
    byte[] text = ("options=" + String.join(",", options) + ";models=" + String.join(",", models)).getBytes(StandardCharsets.UTF_8);
    byte[] bytes = new byte[6 + text.length];
    System.arraycopy(new byte[] {'f', 'l', 't', 1, 0, view}, 0, bytes, 0, 6);
    System.arraycopy(text, 0, bytes, 6, text.length);
    return hex(bytes);
  }

  /** True when the effectivity names one of the filter's options. */
  public static boolean intersects(String filter, String effectivity) {
    Set<String> common = field(filter, "options");
    common.retainAll(field(effectivity, "options"));
    return !common.isEmpty();
  }

  /** The rule for an instance reached in an expansion or validation: one without effectivity is always valid. */
  public static boolean isInstanceValid(Map<String, String> instanceFields, String filter) {
    return !"true".equalsIgnoreCase(instanceFields.get(HAS_EFFECTIVITY)) || intersects(filter, instanceFields.getOrDefault(EFFECTIVITY, ""));
  }

  static Set<String> field(String compiledForm, String key) {
    Set<String> values = new LinkedHashSet<>();
    byte[] bytes = decode(compiledForm);
    if (bytes == null) {
      return values;
    }
    int start = compiledForm.startsWith(FILTER_PREFIX) ? 6 : 3;
    for (String part : new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8).split(";")) {
      if (part.startsWith(key + "=") && part.length() > key.length() + 1) {
        values.addAll(Arrays.asList(part.substring(key.length() + 1).split(",")));
      }
    }
    return values;
  }

  private static byte[] decode(String hex) {
    if (hex.length() % 2 != 0 || hex.length() < 12 && hex.startsWith(FILTER_PREFIX)) {
      return null;
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        return null;
      }
      bytes[i] = (byte) (high * 16 + low);
    }
    return bytes;
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
