// Stand-in for the platform's pair type: an immutable pair with value equality.
package com.veldevel.ocp.common.lang;

import lombok.Value;

@Value(staticConstructor = "of")
public class Pair<L, R> {
    L left;
    R right;
}
