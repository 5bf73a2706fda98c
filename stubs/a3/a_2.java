// Stand-in for React Native's module annotation (ReactModule), under the renamed name the app's code
// uses: the name JavaScript finds the module by.
package a3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
  String name();
}
