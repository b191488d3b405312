#!/usr/bin/env python3
"""Helper of the SCA data stand-in, written for this project: adds the SHA-256 of every file under
the given folders to one project version of a data file (creating them if needed).

Use:  python3 stubs/scadata/index_files.py --data FILE --project NAME --version V FOLDER...
"""
import argparse
import hashlib
import json
import os


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", required=True)
    parser.add_argument("--project", required=True)
    parser.add_argument("--version", required=True)
    parser.add_argument("folders", nargs="+")
    args = parser.parse_args()

    data = {"projects": [], "vulnerabilities": []}
    if os.path.exists(args.data):
        with open(args.data, encoding="utf-8") as source:
            data = json.load(source)
    project = next((p for p in data.setdefault("projects", []) if p["name"] == args.project), None)
    if project is None:
        project = {"name": args.project, "versions": []}
        data["projects"].append(project)
    version = next((v for v in project.setdefault("versions", []) if v["name"] == args.version), None)
    if version is None:
        version = {"name": args.version, "licenses": [], "vulnerabilities": []}
        project["versions"].append(version)
    files = version.setdefault("files", [])
    known = {f if isinstance(f, str) else f["sha256"] for f in files}
    for folder in args.folders:
        for root, _, names in os.walk(folder):
            for name in sorted(names):
                path = os.path.join(root, name)
                with open(path, "rb") as content:
                    sha = hashlib.sha256(content.read()).hexdigest()
                if sha not in known:
                    known.add(sha)
                    files.append({"sha256": sha, "path": os.path.relpath(path, folder)})
    with open(args.data, "w", encoding="utf-8") as target:
        json.dump(data, target, indent=2)
    print(f"{args.project} {args.version}: {len(files)} files")


if __name__ == "__main__":
    main()
