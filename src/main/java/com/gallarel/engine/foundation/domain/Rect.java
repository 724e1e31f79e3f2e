package com.gallarel.engine.foundation.domain;

public class Rect {
}
