/*
 * Stand-in for ANGLE's libGLESv2 (see egl.c for why). A plain no-GPU stand-in for the GLES 3.0
 * calls of vet.inpulse.krafiks.angle.GLES30: object names are handed out from a counter, shaders
 * and programs always compile and link (with no active uniform blocks), framebuffers are always
 * complete, uploads and draws are accepted and dropped, and glReadPixels returns every pixel in
 * the last glClearColor. So a chart under it shows its background colour; the Compose overlays
 * (labels, legends, Compose markers) are drawn by the program on top as usual.
 */
#include <stdint.h>
#include <stddef.h>
#include <string.h>

typedef unsigned int GLenum;
typedef unsigned int GLuint;
typedef unsigned int GLbitfield;
typedef int GLint;
typedef int GLsizei;
typedef float GLfloat;
typedef unsigned char GLboolean;
typedef char GLchar;
typedef intptr_t GLintptr;
typedef intptr_t GLsizeiptr;

#define GL_VENDOR 0x1F00
#define GL_RENDERER 0x1F01
#define GL_VERSION 0x1F02
#define GL_EXTENSIONS 0x1F03
#define GL_SHADING_LANGUAGE_VERSION 0x8B8C
#define GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT 0x8A34
#define GL_MAX_SAMPLES 0x8D57
#define GL_COMPILE_STATUS 0x8B81
#define GL_LINK_STATUS 0x8B82
#define GL_INFO_LOG_LENGTH 0x8B84
#define GL_FRAMEBUFFER_COMPLETE 0x8CD5
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401

static __thread GLuint next_name = 1;
static __thread GLfloat clear_rgba[4];

static void gen(GLsizei n, GLuint *names) {
    for (GLsizei i = 0; i < n; i++) names[i] = next_name++;
}

void glGenBuffers(GLsizei n, GLuint *names) { gen(n, names); }
void glGenFramebuffers(GLsizei n, GLuint *names) { gen(n, names); }
void glGenRenderbuffers(GLsizei n, GLuint *names) { gen(n, names); }
void glGenVertexArrays(GLsizei n, GLuint *names) { gen(n, names); }
GLuint glCreateShader(GLenum type) { (void) type; return next_name++; }
GLuint glCreateProgram(void) { return next_name++; }

void glDeleteBuffers(GLsizei n, const GLuint *names) { (void) n; (void) names; }
void glDeleteFramebuffers(GLsizei n, const GLuint *names) { (void) n; (void) names; }
void glDeleteRenderbuffers(GLsizei n, const GLuint *names) { (void) n; (void) names; }
void glDeleteVertexArrays(GLsizei n, const GLuint *names) { (void) n; (void) names; }
void glDeleteShader(GLuint shader) { (void) shader; }
void glDeleteProgram(GLuint program) { (void) program; }

const unsigned char *glGetString(GLenum name) {
    switch (name) {
    case GL_VENDOR: return (const unsigned char *) "krafiks stand-in";
    case GL_RENDERER: return (const unsigned char *) "no-GPU ANGLE stand-in";
    case GL_VERSION: return (const unsigned char *) "OpenGL ES 3.0 stand-in";
    case GL_SHADING_LANGUAGE_VERSION: return (const unsigned char *) "OpenGL ES GLSL ES 3.00 stand-in";
    case GL_EXTENSIONS: return (const unsigned char *) "";
    default: return NULL;
    }
}

void glGetIntegerv(GLenum pname, GLint *data) {
    switch (pname) {
    case GL_MAX_SAMPLES: data[0] = 4; break;
    case GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT: data[0] = 256; break;
    default: data[0] = 0; break;
    }
}

void glGetShaderiv(GLuint shader, GLenum pname, GLint *params) {
    (void) shader;
    params[0] = pname == GL_COMPILE_STATUS ? 1 : (pname == GL_INFO_LOG_LENGTH ? 1 : 0);
}

void glGetProgramiv(GLuint program, GLenum pname, GLint *params) {
    (void) program;
    params[0] = pname == GL_LINK_STATUS ? 1 : (pname == GL_INFO_LOG_LENGTH ? 1 : 0);
}

static void empty_log(GLsizei size, GLsizei *length, GLchar *log) {
    if (length) *length = 0;
    if (log && size > 0) log[0] = 0;
}

void glGetShaderInfoLog(GLuint s, GLsizei size, GLsizei *length, GLchar *log) { (void) s; empty_log(size, length, log); }
void glGetProgramInfoLog(GLuint p, GLsizei size, GLsizei *length, GLchar *log) { (void) p; empty_log(size, length, log); }
void glGetActiveUniformBlockName(GLuint p, GLuint i, GLsizei size, GLsizei *length, GLchar *name) { (void) p; (void) i; empty_log(size, length, name); }

GLenum glCheckFramebufferStatus(GLenum target) { (void) target; return GL_FRAMEBUFFER_COMPLETE; }

void glClearColor(GLfloat r, GLfloat g, GLfloat b, GLfloat a) {
    clear_rgba[0] = r;
    clear_rgba[1] = g;
    clear_rgba[2] = b;
    clear_rgba[3] = a;
}

static unsigned char to_byte(GLfloat v) {
    if (v <= 0.0f) return 0;
    if (v >= 1.0f) return 255;
    return (unsigned char) (v * 255.0f + 0.5f);
}

void glReadPixels(GLint x, GLint y, GLsizei width, GLsizei height, GLenum format, GLenum type, void *pixels) {
    (void) x;
    (void) y;
    if (format != GL_RGBA || type != GL_UNSIGNED_BYTE || pixels == NULL) return;
    unsigned char px[4] = { to_byte(clear_rgba[0]), to_byte(clear_rgba[1]), to_byte(clear_rgba[2]), to_byte(clear_rgba[3]) };
    unsigned char *out = pixels;
    size_t count = (size_t) width * (size_t) height;
    for (size_t i = 0; i < count; i++) memcpy(out + i * 4, px, 4);
}

/* Calls accepted and dropped. */
void glBindBuffer(GLenum t, GLuint b) { (void) t; (void) b; }
void glBindBufferBase(GLenum t, GLuint i, GLuint b) { (void) t; (void) i; (void) b; }
void glBindBufferRange(GLenum t, GLuint i, GLuint b, GLintptr o, GLsizeiptr s) { (void) t; (void) i; (void) b; (void) o; (void) s; }
void glBufferData(GLenum t, GLsizeiptr s, const void *d, GLenum u) { (void) t; (void) s; (void) d; (void) u; }
void glBufferSubData(GLenum t, GLintptr o, GLsizeiptr s, const void *d) { (void) t; (void) o; (void) s; (void) d; }
void glBindFramebuffer(GLenum t, GLuint f) { (void) t; (void) f; }
void glBindRenderbuffer(GLenum t, GLuint r) { (void) t; (void) r; }
void glRenderbufferStorage(GLenum t, GLenum f, GLsizei w, GLsizei h) { (void) t; (void) f; (void) w; (void) h; }
void glRenderbufferStorageMultisample(GLenum t, GLsizei s, GLenum f, GLsizei w, GLsizei h) { (void) t; (void) s; (void) f; (void) w; (void) h; }
void glFramebufferRenderbuffer(GLenum t, GLenum a, GLenum rt, GLuint r) { (void) t; (void) a; (void) rt; (void) r; }
void glBlitFramebuffer(GLint a, GLint b, GLint c, GLint d, GLint e, GLint f, GLint g, GLint h, GLbitfield m, GLenum fi) {
    (void) a; (void) b; (void) c; (void) d; (void) e; (void) f; (void) g; (void) h; (void) m; (void) fi;
}
void glReadBuffer(GLenum s) { (void) s; }
void glPixelStorei(GLenum p, GLint v) { (void) p; (void) v; }
void glViewport(GLint x, GLint y, GLsizei w, GLsizei h) { (void) x; (void) y; (void) w; (void) h; }
void glScissor(GLint x, GLint y, GLsizei w, GLsizei h) { (void) x; (void) y; (void) w; (void) h; }
void glEnable(GLenum c) { (void) c; }
void glDisable(GLenum c) { (void) c; }
void glBlendFunc(GLenum s, GLenum d) { (void) s; (void) d; }
void glClear(GLbitfield m) { (void) m; }
void glFinish(void) {}
void glBindVertexArray(GLuint a) { (void) a; }
void glEnableVertexAttribArray(GLuint i) { (void) i; }
void glVertexAttribPointer(GLuint i, GLint s, GLenum t, GLboolean n, GLsizei st, const void *p) { (void) i; (void) s; (void) t; (void) n; (void) st; (void) p; }
void glVertexAttribIPointer(GLuint i, GLint s, GLenum t, GLsizei st, const void *p) { (void) i; (void) s; (void) t; (void) st; (void) p; }
void glVertexAttribDivisor(GLuint i, GLuint d) { (void) i; (void) d; }
void glDrawArrays(GLenum m, GLint f, GLsizei c) { (void) m; (void) f; (void) c; }
void glDrawElementsInstanced(GLenum m, GLsizei c, GLenum t, const void *o, GLsizei n) { (void) m; (void) c; (void) t; (void) o; (void) n; }
void glShaderSource(GLuint s, GLsizei c, const GLchar *const *str, const GLint *len) { (void) s; (void) c; (void) str; (void) len; }
void glCompileShader(GLuint s) { (void) s; }
void glAttachShader(GLuint p, GLuint s) { (void) p; (void) s; }
void glLinkProgram(GLuint p) { (void) p; }
void glUseProgram(GLuint p) { (void) p; }
void glUniformBlockBinding(GLuint p, GLuint i, GLuint b) { (void) p; (void) i; (void) b; }
