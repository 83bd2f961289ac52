// A single-file pack: one fragment shader over the whole image, here in grey.
uniform sampler2D DiffuseSampler;
varying vec2 texCoord;
void main() {
    vec3 c = texture2D(DiffuseSampler, texCoord).rgb;
    gl_FragColor = vec4(vec3(dot(c, vec3(0.2126, 0.7152, 0.0722))), 1.0);
}
