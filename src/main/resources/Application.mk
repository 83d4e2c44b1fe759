APP_ABI := all
APP_STL := c++_static
APP_PLATFORM := android-21
