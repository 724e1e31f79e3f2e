package com.gallarel.engine.foundation.domain;

public class StepInfo {
}
