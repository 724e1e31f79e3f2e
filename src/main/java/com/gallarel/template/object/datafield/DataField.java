package com.gallarel.template.object.datafield;

import java.io.Serializable;

public class DataField implements Serializable {
}
