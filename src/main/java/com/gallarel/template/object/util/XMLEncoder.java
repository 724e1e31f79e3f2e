package com.gallarel.template.object.util;

public class XMLEncoder {
}
