#version 120
#define VIGNETTE // darker corners; on by default, off drops this program (shaders.properties)
uniform sampler2D colortex0;
varying vec2 texcoord;
void main() {
    vec2 d = texcoord - 0.5;
    gl_FragData[0] = texture2D(colortex0, texcoord) * (1.0 - dot(d, d));
}
