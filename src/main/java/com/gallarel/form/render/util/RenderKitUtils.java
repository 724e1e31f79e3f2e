package com.gallarel.form.render.util;

public class RenderKitUtils {
}
