package com.gallarel.template.object.datafield;

import java.io.Serializable;

public class DeclaredType implements Type, Serializable {
}
