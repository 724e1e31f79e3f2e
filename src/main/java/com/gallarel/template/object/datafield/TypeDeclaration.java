package com.gallarel.template.object.datafield;

import java.io.Serializable;

public class TypeDeclaration implements Serializable {
}
