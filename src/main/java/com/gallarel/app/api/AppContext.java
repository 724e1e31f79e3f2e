package com.gallarel.app.api;

public class AppContext {
}
