package com.gallarel.form.util;

public class DataObjectHelper {
}
