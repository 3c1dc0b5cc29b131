/*
 * Stand-in for ANGLE's libEGL (ANGLE is not served for Linux by Maven Central, npm or Debian, and
 * Debian's Mesa rejects the ANGLE platform the chart code asks for). A plain no-GPU stand-in: it
 * answers the EGL calls of vet.inpulse.krafiks.angle.EGL / AngleOffscreenContext so the ANGLE
 * render thread starts and keeps going. It advertises EGL_ANGLE_platform_angle(_opengl), hands out
 * one display, config and context token, and renders nothing; see gles.c for the GL side.
 */
#include <stdint.h>
#include <stddef.h>

typedef int32_t EGLint;
typedef unsigned int EGLenum;
typedef unsigned int EGLBoolean;
typedef void *EGLDisplay;
typedef void *EGLConfig;
typedef void *EGLContext;
typedef void *EGLSurface;

#define EGL_SUCCESS 0x3000
#define EGL_BAD_PARAMETER 0x300C
#define EGL_VENDOR 0x3053
#define EGL_VERSION 0x3054
#define EGL_EXTENSIONS 0x3055
#define EGL_CLIENT_APIS 0x308D
#define EGL_PLATFORM_ANGLE_ANGLE 0x3202

static int display_token;
static int config_token;
static int context_token;
static __thread EGLint last_error = EGL_SUCCESS;

const char *eglQueryString(EGLDisplay dpy, EGLint name) {
    switch (name) {
    case EGL_EXTENSIONS:
        return dpy == NULL
            ? "EGL_EXT_client_extensions EGL_EXT_platform_base EGL_ANGLE_platform_angle EGL_ANGLE_platform_angle_opengl"
            : "EGL_KHR_surfaceless_context";
    case EGL_VERSION:
        return "1.5 krafiks ANGLE stand-in";
    case EGL_VENDOR:
        return "krafiks stand-in";
    case EGL_CLIENT_APIS:
        return "OpenGL_ES";
    default:
        last_error = EGL_BAD_PARAMETER;
        return NULL;
    }
}

EGLint eglGetError(void) {
    EGLint e = last_error;
    last_error = EGL_SUCCESS;
    return e;
}

EGLDisplay eglGetPlatformDisplayEXT(EGLenum platform, void *native_display, const EGLint *attrib_list) {
    (void) native_display;
    (void) attrib_list;
    if (platform != EGL_PLATFORM_ANGLE_ANGLE) {
        last_error = EGL_BAD_PARAMETER;
        return NULL;
    }
    return &display_token;
}

EGLDisplay eglGetDisplay(void *native_display) {
    (void) native_display;
    return &display_token;
}

EGLBoolean eglInitialize(EGLDisplay dpy, EGLint *major, EGLint *minor) {
    (void) dpy;
    if (major) *major = 1;
    if (minor) *minor = 5;
    return 1;
}

EGLBoolean eglChooseConfig(EGLDisplay dpy, const EGLint *attrib_list, EGLConfig *configs, EGLint config_size, EGLint *num_config) {
    (void) dpy;
    (void) attrib_list;
    if (configs && config_size > 0) configs[0] = &config_token;
    if (num_config) *num_config = 1;
    return 1;
}

EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context, const EGLint *attrib_list) {
    (void) dpy;
    (void) config;
    (void) share_context;
    (void) attrib_list;
    return &context_token;
}

EGLBoolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
    (void) dpy;
    (void) draw;
    (void) read;
    (void) ctx;
    return 1;
}

EGLBoolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
    (void) dpy;
    (void) ctx;
    return 1;
}

EGLBoolean eglTerminate(EGLDisplay dpy) {
    (void) dpy;
    return 1;
}
