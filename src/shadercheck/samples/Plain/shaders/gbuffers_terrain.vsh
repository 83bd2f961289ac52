#version 120
attribute vec4 mc_Entity;
varying vec2 texcoord;
varying vec4 color;
void main() {
    gl_Position = ftransform();
    texcoord = gl_MultiTexCoord0.xy;
    // Blocks named in block.properties are drawn a little darker.
    color = gl_Color * (mc_Entity.x == 10001.0 ? 0.9 : 1.0);
}
