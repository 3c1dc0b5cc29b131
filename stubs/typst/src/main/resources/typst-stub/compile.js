// Node side of the Typst engine stand-in (stubs/typst, TypstTemplate.renderPdf): compiles one
// Typst document to PDF with @myriaddreamin/typst-ts-node-compiler.
//
// Usage: node compile.js <node_modules folder or ""> < request.json
// Request: {"root": <project root>, "main": <main file>, "data": <JSON text, seen by the
//           document as the file "/data.json">, "fonts": [<font file, base64>...]}
// Exit 0: the PDF on stdout. Exit 3: the diagnostics on stdout, a JSON array of
// {"severity", "message", "path", "line", "column"} (line and column count from 1).
// Exit 1: any other failure, its message on stderr.
'use strict';
const path = require('path');

const modules = process.argv[2];
const pkg = '@myriaddreamin/typst-ts-node-compiler';
const { NodeCompiler } = require(modules ? path.join(modules, pkg) : pkg);

const chunks = [];
process.stdin.on('data', (c) => chunks.push(c));
process.stdin.on('end', () => {
    const req = JSON.parse(Buffer.concat(chunks).toString('utf8'));
    const compiler = NodeCompiler.create({
        workspace: req.root,
        fontArgs: [{ fontBlobs: req.fonts.map((f) => Buffer.from(f, 'base64')) }],
    });
    if (req.data !== null) {
        compiler.mapShadow(path.join(req.root, 'data.json'), Buffer.from(req.data, 'utf8'));
    }
    const result = compiler.compile({ mainFilePath: req.main });
    if (result.hasError()) {
        const error = result.takeDiagnostics();
        const diagnostics = compiler.fetchDiagnostics(error).map((d) => ({
            severity: d.severity === 1 ? 'ERROR' : 'WARNING',
            message: d.message,
            path: d.path || null,
            line: d.range ? d.range.start.line + 1 : 0,
            column: d.range ? d.range.start.character + 1 : 0,
        }));
        process.stdout.write(JSON.stringify(diagnostics), () => process.exit(3));
        return;
    }
    const pdf = compiler.pdf(result.result);
    process.stdout.write(pdf, () => process.exit(0));
});
