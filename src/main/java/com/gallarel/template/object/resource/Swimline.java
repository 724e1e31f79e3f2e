package com.gallarel.template.object.resource;

import java.io.Serializable;

public class Swimline implements Serializable {
}
